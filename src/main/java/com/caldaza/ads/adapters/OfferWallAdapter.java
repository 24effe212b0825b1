/*
 * Binds a list of offer-wall entries to list rows, where each row shows an icon loaded by Glide, a
 * name, a shortened download count and one of three buttons chosen by install state and coin
 * reward. A row is built once and then reused through a Holder stored as the view's tag, so every
 * getView call rewrites each shown value and each click handler. Taps on a row, its icon or any of
 * its buttons all go to the one Listener given to setListener, along with the row position and its
 * item. With no listener set, taps do nothing.
 */
package com.caldaza.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldaza.ads.R;
import com.caldaza.ads.models.MOfferWallItem;
import com.caldaza.ads.utils.Utils;

import java.util.ArrayList;

public class OfferWallAdapter extends BaseAdapter {

    /**
     * Kept as an Activity: getContext hands it out for inflation and the install check, while
     * Glide is given its application context.
     */
    protected Activity mContext;
    /**
     * Filled by the constructor as the adapter's own list; setItems replaces it with the caller's
     * list object.
     */
    protected ArrayList<MOfferWallItem> items = new ArrayList<>();
    protected Listener listener;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so only the current
     * call's use of it matters.
     */
    private Holder holder;


    public OfferWallAdapter(Activity context, ArrayList<MOfferWallItem> list) {
        mContext = context;
        items.addAll(list);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MOfferWallItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no row to reuse, so one is inflated, its child views
        // are looked up once and stored as the tag. Otherwise the stored Holder is read back.
        if (convertView == null) {


            convertView = View.inflate(getContext(), R.layout.item_offerwall, null);
            holder = new Holder();

            holder.imvAppIcon = convertView.findViewById(R.id.img_app_icon);
            // The placeholder background stays behind the icon while Glide loads the image into
            // the view.
            holder.imvAppIcon.setBackgroundResource(R.drawable.no_image);

            holder.tvName = convertView.findViewById(R.id.tv_name_game);
            holder.tvCountDownloaded = convertView.findViewById(R.id.tv_number);
            holder.btnOpen = convertView.findViewById(R.id.btn_open);
            holder.btnInstall = convertView.findViewById(R.id.btn_install);
            holder.btnCoin = convertView.findViewById(R.id.btn_coin_item);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final MOfferWallItem item = items.get(position);

        Glide.with(mContext.getApplicationContext())
                .load(item.getAppIconUrl())
                .into(holder.imvAppIcon);
        holder.tvName.setText(item.getName());
        // The count arrives as a string, and a value that is not a plain integer makes parseInt
        // throw NumberFormatException. Above 9999 the count is shown in whole thousands by integer
        // division: 12345 becomes 12 and displays as 12K, while 9999 displays unchanged.
        int countDownload = Integer.parseInt(item.getCountDownloaded());
        if (countDownload > 9999) {
            countDownload = countDownload / 1000;
            holder.tvCountDownloaded.setText(countDownload + "K");
        } else {
            holder.tvCountDownloaded.setText(countDownload + "");
        }

        // An installed app shows only Open. Otherwise a positive coin value shows the coin button
        // labelled like +50, and a value of zero or less shows Install.
        if (Utils.isPackageInstalled(getContext(), item.getPackageName())) {
            holder.btnOpen.setVisibility(View.VISIBLE);
            holder.btnCoin.setVisibility(View.INVISIBLE);
            holder.btnInstall.setVisibility(View.INVISIBLE);
        } else {
            holder.btnOpen.setVisibility(View.INVISIBLE);


            int coin = item.getCoin();
            if (coin <= 0) {
                holder.btnInstall.setVisibility(View.VISIBLE);
                holder.btnCoin.setVisibility(View.INVISIBLE);
            } else {

                holder.btnInstall.setVisibility(View.INVISIBLE);
                holder.btnCoin.setVisibility(View.VISIBLE);
                holder.btnCoin.setText("+" + coin);

                // The coin handler is attached only on this branch; on a reused row whose coin is
                // zero or less the button is invisible and so takes no clicks.
                holder.btnCoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemSelected(position, item);
                        }
                    }
                });
            }

        }
        // Handlers are set again on every bind because rows are reused, and each must capture the
        // current row's position and item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemSelected(position, item);
                }
            }
        });

        holder.imvAppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onItemSelected(position, item);
                }
            }
        });


        holder.btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemSelected(position, item);
                }
            }
        });


        holder.btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemSelected(position, item);
                }
            }
        });


        return convertView;
    }


    /**
     * Keeps the given list by reference, so later changes the caller makes to it are what getCount
     * and getView see.
     */
    public void setItems(ArrayList<MOfferWallItem> list) {
        items = list;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onItemSelected(int position, MOfferWallItem item);
    }


    protected Context getContext() {
        return mContext;
    }


    private static class Holder {
        public ImageView imvAppIcon;
        public TextView tvName;
        public TextView tvCountDownloaded;
        public Button btnOpen;
        public Button btnInstall;
        public Button btnCoin;
    }

}
