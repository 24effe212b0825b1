/*
 * Inflates float_pay_dialog with a ListView backed by an ArrayAdapter of MItemPayment, each row
 * showing a name, a price and an image loaded by Glide. GetPayItemTask fetches the items, and they
 * are added on the main thread. Tapping a row hands that item to CmdPayment.purchase and dismisses
 * the dialog. The optional external dismiss listener runs after the dialog's own dismissal.
 */
package com.caldaza.gui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldaza.R;
import com.caldaza.api.GetPayItemTask;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.MItemPayment;

import java.util.ArrayList;

/**
 * Native payment dialog: lists the pay items of the platform and buys the chosen one on Google Play.
 */
public class CaldaZaPayDialogFragment extends DialogFragment {
    private static final String TAG = "CaldaZaPayDialog";
    private DialogInterface.OnDismissListener mOnDismissListener;
    private ArrayAdapter<MItemPayment> adapter;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.float_pay_dialog, container, false);
        final Activity activity = getActivity();
        // getView is overridden because a default ArrayAdapter fills a single TextView from
        // toString. Rows reuse convertView when given.
        adapter = new ArrayAdapter<MItemPayment>(activity, R.layout.float_pay_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.float_pay_item, parent, false);
                MItemPayment item = getItem(position);
                ((TextView) row.findViewById(R.id.float_pay_name)).setText(item.getName());
                ((TextView) row.findViewById(R.id.float_pay_price)).setText(item.getPrice());
                // Glide is given the application context, so image loads follow the application's
                // lifecycle rather than this dialog's.
                Glide.with(activity.getApplicationContext()).load(item.getUrlPng()).into((ImageView) row.findViewById(R.id.float_pay_image));
                return row;
            }
        };
        ListView listView = view.findViewById(R.id.float_pay_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is read from the adapter at the tapped position, and the purchase
                // starts before the dialog is dismissed.
                CmdPayment.getInstance().purchase(activity, adapter.getItem(position));
                dismiss();
            }
        });
        // A new request runs each time the view is created, and the list stays empty until it
        // answers.
        new GetPayItemTask(activity, new GetPayItemTask.Listener() {
            @Override
            public void onSuccess(final ArrayList<MItemPayment> list) {
                // ArrayAdapter changes must happen on the main thread, so the add is posted to the
                // main looper whichever thread calls onSuccess.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null list adds nothing and leaves the list as it was.
                        if (list != null) {
                            adapter.addAll(list);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                // Failure is only logged; the dialog stays open with whatever the list already
                // holds.
                Log.e(TAG, "pay items: " + t);
            }
        }).execute();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
