/*
 * Supplies the three pages of the tutorial flow: a welcome page, a first step whose text embeds
 * the website string, and a second step with a note and two buttons that call back into
 * TutorialActivity. Each page reports its own view type, so a recycled view only returns to the
 * page that built it. Pages are indexed 0 to 2, and each page's item, id and type are that index.
 * getTitle turns the index into a counter label, and finishParent closes the owning activity with
 * RESULT_OK.
 */
package com.cybevex.barcodr.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.activity.TutorialActivity;

import org.taptwo.android.widget.TitleProvider;

public class TutorialViewFlowAdapter extends BaseAdapter implements TitleProvider {

    /**
     * This is the owning activity; the step-two buttons and finishParent call into it.
     */
    private TutorialActivity mParent;
    private LayoutInflater mInflater;

    public TutorialViewFlowAdapter(TutorialActivity p) {
        mParent = p;
        mInflater = (LayoutInflater) p.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // The type equals the position, so getViewTypeCount must stay equal to getCount; a fourth
        // page with only three declared types would report an out-of-range type.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TutorialSimpleViewHolder holder;

        // All pages share one layout; only the content and visibility set below differ.
        if (convertView == null) {
            holder = new TutorialSimpleViewHolder();
            convertView = mInflater.inflate(R.layout.tutorial_simple_view, null);

            holder.ivTop = (ImageView) convertView.findViewById(R.id.iv_top);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
            holder.tvNote = (TextView) convertView.findViewById(R.id.tv_note);
            holder.btnFirst = (Button) convertView.findViewById(R.id.btn_first);
            holder.btnSecond = (Button) convertView.findViewById(R.id.btn_second);

            convertView.setTag(holder);
        } else {
            holder = (TutorialSimpleViewHolder) convertView.getTag();
        }

        switch(position) {
            case 0:
                holder.ivTop.setImageResource(R.drawable.ic_app_logo);
                holder.tvDescription.setText(parent.getResources().getString(R.string.tutorial_message_start));

                // Every case sets all three visibilities, so a view never keeps state from an
                // earlier bind.
                holder.tvNote.setVisibility(View.GONE);
                holder.btnFirst.setVisibility(View.GONE);
                holder.btnSecond.setVisibility(View.GONE);
                break;
            case 1:
                holder.ivTop.setImageResource(R.drawable.ic_tutorial_step1);

                // The step-one message is a format string, and the website string is passed as its
                // argument.
                String formattedMsg = String.format(parent.getResources().getString(R.string.tutorial_message_step1),
                        parent.getResources().getString(R.string.website_barcodr));
                holder.tvDescription.setText(formattedMsg);

                holder.tvNote.setVisibility(View.GONE);
                holder.btnFirst.setVisibility(View.GONE);
                holder.btnSecond.setVisibility(View.GONE);
                break;
            case 2:
                holder.ivTop.setImageResource(R.drawable.ic_tutorial_step2);
                holder.tvDescription.setText(parent.getResources().getString(R.string.tutorial_message_step2));
                holder.tvNote.setText(parent.getResources().getString(R.string.tutorial_message_step2_note));
                holder.tvNote.setVisibility(View.VISIBLE);

                holder.btnFirst.setVisibility(View.VISIBLE);
                holder.btnSecond.setVisibility(View.VISIBLE);
                // Listeners are set on every bind, replacing any earlier ones on a recycled view.
                holder.btnFirst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParent.showStartDiscoveryActivity();
                    }
                });
                holder.btnSecond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParent.showConfigPrompt();
                    }
                });
                break;
        }

        return convertView;
    }

    @Override
    public String getTitle(int i) {
        // The label is 1-based: page 0 gives "1 de 3" and page 2 gives "3 de 3".
        return (i+1) + " de "+ getCount();
    }

    public void finishParent() {
        // The result is set before finish so the caller receives RESULT_OK.
        mParent.setResult(Activity.RESULT_OK);
        mParent.finish();
    }

    static class TutorialSimpleViewHolder {
        ImageView ivTop;
        TextView tvDescription;
        TextView tvNote;
        Button btnFirst;
        Button btnSecond;
    }
}
