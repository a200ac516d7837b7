/*
 * Lists discovered network services by host, with each host name as the title and its address as
 * the subtitle, using the platform's two-line list row. It reads its own list field for the count,
 * items and rows, so setLista decides what is shown. Recycled rows keep their two text views in a
 * holder stored in the view's tag.
 */
package com.cybevex.barcodr.adapter;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<NsdServiceInfo> implements Filterable {

    private List<NsdServiceInfo> lista;
    private Context ctx;

    public ServerListAdapter(List<NsdServiceInfo> lista, Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1, lista);

        this.lista = lista;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return lista != null ? lista.size() : 0;
    }

    @Override
    public NsdServiceInfo getItem(int i) {
        return lista != null ? lista.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the item's hashCode rather than its position, and are zero when there is
        // no list.
        return lista != null ? lista.get(i).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleListViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new SimpleListViewHolder();
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);

            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.subtitle = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(holder);
        } else {
            holder = (SimpleListViewHolder) convertView.getTag();
        }

        // Both lines read the same InetAddress from getHost; when no name is known, getHostName
        // may return the address text itself, making title and subtitle match.
        NsdServiceInfo ent = lista.get(position);

        holder.title.setText(ent.getHost().getHostName());
        holder.subtitle.setText(ent.getHost().getHostAddress());

        return convertView;
    }

    static class SimpleListViewHolder {

        TextView title;
        TextView subtitle;

    }

    public List<NsdServiceInfo> getLista() {
        return lista;
    }

    public void setLista(List<NsdServiceInfo> lista) {
        this.lista = lista;
    }
}
