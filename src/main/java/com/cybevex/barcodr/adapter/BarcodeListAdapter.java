/*
 * Shows saved Barcode records as history rows: a shortened version of the contents as the title,
 * the read count and format as the subtitle, and an icon chosen by format. The adapter reads its
 * own list field rather than the list it passed to ArrayAdapter, so the count, items, ids and rows
 * all follow whatever setLista last stored. Rows are recycled through a holder kept in each view's
 * tag, so the child views are looked up only once per inflated row.
 */
package com.cybevex.barcodr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.entity.Barcode;

import java.util.List;

public class BarcodeListAdapter extends ArrayAdapter<Barcode> implements Filterable {

    /**
     * May be null, in which case the count is zero and the list view requests no rows.
     */
    private List<Barcode> lista;
    private Context ctx;

    public BarcodeListAdapter(List<Barcode> lista, Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1, lista);

        this.lista = lista;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return lista != null ? lista.size() : 0;
    }

    @Override
    public Barcode getItem(int i) {
        return lista != null ? lista.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return lista != null ? lista.get(i).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BarcodeViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new BarcodeViewHolder();
            convertView = inflater.inflate(R.layout.list_item_history, null);

            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            // The holder is stored on the view, so a recycled convertView skips findViewById.
            convertView.setTag(holder);
        } else {
            holder = (BarcodeViewHolder) convertView.getTag();
        }

        Barcode ent = lista.get(position);

        // Contents longer than 30 characters are cut: a 45-character string shows its first 30
        // characters plus "...", 33 in all, while exactly 30 characters are shown whole.
        if (ent.getContents().length() > 30) {
            holder.title.setText(ent.getContents().substring(0,30) + "...");
        } else {
            holder.title.setText(ent.getContents());
        }

        // For a code read 3 times in format EAN_13, this shows "Scanned 3x - EAN_13".
        holder.subtitle.setText("Scanned "+ ent.getReadTimes() +"x - "+ ent.getFormat());

        // Only the exact string QRCODE gets the QR icon; every other format, including other
        // casings, falls through to the barcode icon.
        if (ent.getFormat().equals("QRCODE")) {
            holder.icon.setImageResource(R.drawable.ic_list_qrcode_black);
        } else {
            holder.icon.setImageResource(R.drawable.ic_list_barcode_black);
        }

        return convertView;
    }

    static class BarcodeViewHolder {

        TextView title;
        TextView subtitle;
        ImageView icon;

    }

    public List<Barcode> getLista() {
        return lista;
    }

    /**
     * Only swaps the field and nothing here calls notifyDataSetChanged, so rows already on screen
     * keep the old data until the adapter is notified.
     */
    public void setLista(List<Barcode> lista) {
        this.lista = lista;
    }
}
