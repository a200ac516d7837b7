package me.dm7.barcodescanner.zbar;

public final class R {

	public static final class attr {

		public static final int shouldScaleToFill = 2130772149;
	}

	public static final class styleable {

		public static final int[] BarcodeScannerView = { R.attr.shouldScaleToFill };

		public static final int BarcodeScannerView_shouldScaleToFill = 0;
	}

	public static final class color {

		public static final int viewfinder_border = 0x7f0c007b;

		public static final int viewfinder_laser = 0x7f0c007c;

		public static final int viewfinder_mask = 0x7f0c007d;
	}

	public static final class integer {

		public static final int viewfinder_border_length = 0x7f090000;

		public static final int viewfinder_border_width = 0x7f090001;
	}
}
