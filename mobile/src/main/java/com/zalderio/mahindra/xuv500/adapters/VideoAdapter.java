/*
 * Shows YouTube search results as cards with a title and a Picasso thumbnail, and highlights one
 * selected card. A tap on a card reports that video's id to the ResultCallback and moves the
 * highlight there; addVideo and addAll append results and notify the RecyclerView for each one.
 */
package com.zalderio.mahindra.xuv500.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.ResultCallback;
import com.zalderio.mahindra.xuv500.youtube.SearchResponse;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {

      /**
       * The caller's list object; addVideo appends to it directly.
       */
      private List<SearchResponse.SearchItem> videos;
      private Context context;
      private ResultCallback listener;
      /**
       * Index of the highlighted card; it starts at 0, so the first result is highlighted before
       * any tap.
       */
      private int selectedPosition=0;

      public VideoAdapter(Context context, List<SearchResponse.SearchItem> videos, ResultCallback listener) {
            this.context = context;
            this.videos = videos;
            this.listener = listener;
      }

      @Override
      public int getItemCount() {
            return videos.size();
      }

      public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtubeplayeradapter, parent, false);
            return new VideoViewHolder(view);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
      }
      public void bindVideo(VideoViewHolder holder, int position) {
            holder.title.setText(videos.get(position).getSnippet().getTitle());
            // Uses the medium-size thumbnail URL; snippet, thumbnails and medium must each be
            // non-null for this chain to reach it.
            String url = videos.get(position).getSnippet().getThumbnails().getMedium().getUrl();

            // YouTubeThumbnailView is an ImageView, so Picasso can load the URL straight into it.
            Picasso.with(context).load(url).placeholder(R.drawable.place_holder).into(holder.thumbnail);
            // Both highlighted branches do the same thing: any row whose position equals
            // selectedPosition, row 0 included, gets a white title and the playercard background.
            if ((position == 0 )&& (selectedPosition==position)) {
                  holder.title.setTextColor(Color.parseColor("#ffffff"));
                  holder.cardLayout.setBackgroundResource(R.drawable.playercard);
            }
            else if (selectedPosition==position){
                  holder.title.setTextColor(Color.parseColor("#ffffff"));
                  holder.cardLayout.setBackgroundResource(R.drawable.playercard);
            }
            else {
                  // Every other row is reset to the plain colours, which a recycled holder needs
                  // after it showed the highlight.
                  holder.title.setTextColor(Color.parseColor("#32cadb"));
                  holder.cardLayout.setBackgroundResource(R.drawable.document_card_recyclerview);

            }

      }
      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      bindVideo((VideoViewHolder) holder, position);
    }

      public void addVideo(SearchResponse.SearchItem searchItem) {
            videos.add(searchItem);
            // The new item's index is size minus one after the append; with three items already
            // present, the fourth is reported at index 3.
            notifyItemInserted(videos.size()-1);
      }

      /**
       * Each item is added and announced on its own, so a batch of five produces five insert
       * notifications.
       */
      public void addAll(List<SearchResponse.SearchItem> videos) {
            for (SearchResponse.SearchItem searchItem : videos) {
                  addVideo(searchItem);
            }

      }

      public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView title;
            com.google.android.youtube.player.YouTubeThumbnailView thumbnail;




            LinearLayout cardLayout,mainLayout;

            private VideoViewHolder(View view) {

                  super(view);
                  title = (TextView) view.findViewById(R.id.ewallet_Adapter_txtvw_title);
                 thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.youtube_thumbnail);

                cardLayout= (LinearLayout)view.findViewById(R.id.adapterlinearlayout);
                mainLayout= (LinearLayout)view.findViewById(R.id.adapterlinearlayoutmain);
                  cardLayout.setOnClickListener(this);

            }



            @Override
            public void onClick(View v) {
                  switch (v.getId()) {

                        case R.id.adapterlinearlayout:
                            // The animation starts before the position check, so a tap on a card
                            // being removed still animates.
                            v.startAnimation( AnimationUtils.loadAnimation(context, R.anim.slidew));




                              int pos = getAdapterPosition();
                              if (pos == RecyclerView.NO_POSITION) {
                                    break;
                              }
                              String id = videos.get(pos).getId().getVideoId();
                              listener.onResult(id);
                            selectedPosition=pos;
                            // Rebinding every row moves the highlight: the old card loses it and
                            // the tapped card gains it.
                            notifyDataSetChanged();
                              break;


                  }

            }
      }
}
