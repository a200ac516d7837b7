package com.cybevex.barcodr.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.entity.Barcode;
import com.karumi.dexter.Dexter;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Realm realm;

    @Before
    public void emptyHistory() {
        realm = Realm.getInstance(new RealmConfiguration.Builder(context).build());
        realm.beginTransaction();
        realm.where(Barcode.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @After
    public void resetDexter() throws Exception {
        // Dexter keeps its pending request in a static field.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void store(String contents, String format, long updatedAt) {
        realm.beginTransaction();
        Barcode barcode = realm.createObject(Barcode.class);
        barcode.setContents(contents);
        barcode.setFormat(format);
        barcode.setReadTimes(1);
        barcode.setUpdatedAt(new Date(updatedAt));
        realm.commitTransaction();
    }

    @Test
    public void mainScreenShowsStatusAndHistory() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.message_no_server_defined),
                ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_results).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_clear_history).getVisibility());

        store("older", "QRCODE", 1000);
        store("newer", "QRCODE", 2000);
        activity = launch();
        ListView history = (ListView) activity.findViewById(R.id.lv_history);
        assertEquals(2, history.getChildCount());
        assertEquals("newer", ((TextView) history.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_clear_history).getVisibility());
    }
}
