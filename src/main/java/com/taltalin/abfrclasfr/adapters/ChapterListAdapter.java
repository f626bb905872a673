/*
 * Shows each chapter with its name and duration and passes row taps to a listener by adapter
 * position. The active chapter gets a lighter background and a tinted equalizer animation that
 * runs in place of the play icon.
 */
package com.taltalin.abfrclasfr.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.model.Chapter;

import java.util.ArrayList;

public class ChapterListAdapter extends RecyclerView.Adapter<ChapterListAdapter.ViewHolder> {


    private Context context;
    private ArrayList<Chapter> mDataset;
    /**
     * These are static, so each construction overwrites the colours for every instance. Both are
     * built from the secondary text colour.
     */
    private static ColorStateList sColorStateNotPlaying, sColorStatePlaying;
    ClickListener clickListener;

    public ChapterListAdapter(Context context, ArrayList<Chapter> dataset) {

        // With a null context nothing is stored, so both the list and the context stay null.
        if (context==null) return;

        mDataset = dataset;
        this.context = context;

        sColorStateNotPlaying = ColorStateList.valueOf(context.getResources().getColor(R.color.secondary_text));
        sColorStatePlaying = ColorStateList.valueOf(context.getResources().getColor(R.color.secondary_text));

    }

    @Override
    public ChapterListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_chapter, parent, false);

        return new ViewHolder(v);
    }

    //Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ChapterListAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        Chapter chapter = mDataset.get(position);

        holder.tvChapter.setText(chapter.getChapter());
        holder.tvDuration.setText(chapter.getTime());

        // The highlight goes on the row that holds the chapter name, reached through that view's
        // parent.
        View parent = (View) holder.tvChapter.getParent();

        // Both branches set the background and the icon, because a recycled row keeps whatever the
        // last chapter bound to it left.
        if (chapter.isActive()) {
            parent.setBackgroundColor(context.getResources().getColor(R.color.primary_light));

            // A drawable is fetched on each bind, cast to an animation and started at once, so the
            // equalizer animates only on the active row.
            AnimationDrawable ivPlayingAnim = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.ic_equalizer_white_36dp);

            DrawableCompat.setTintList(ivPlayingAnim, sColorStatePlaying);

            holder.ivPlay.setImageDrawable(ivPlayingAnim);

            ivPlayingAnim.start();

        }
        else {
            parent.setBackgroundColor(context.getResources().getColor(R.color.background));
            holder.ivPlay.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play));
        }

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView tvChapter;
        public TextView tvDuration;
        public ImageView ivPlay;

        public ViewHolder(View v) {
            super(v);
            tvChapter = (TextView) v.findViewById(R.id.detail_item_chapter_name);
            tvDuration = (TextView) v.findViewById(R.id.detail_item_duration);
            ivPlay = (ImageView) v.findViewById(R.id.detail_item_play);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(clickListener!=null) {
                // The listener receives the adapter position, which is also the chapter's index
                // because this list has no header rows.
                clickListener.onItemClicked(this.getAdapterPosition());
            }
        }


    }

    public static interface ClickListener {
        public void onItemClicked(int position);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }



}
