/*
 * Holds one request row's text views, looked up once when the holder is built, and fills them in
 * configWith each time the adapter binds a RequestEntity. The id and circ values get a localized
 * label followed by " :". Their digits are converted by AppUtils when the locale is "fa"; address,
 * date and state are shown as stored.
 */
package org.torlelor.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.data.RequestEntity;
import org.torlelor.android.util.AppUtils;

/**
 * View Holder for a request list item.
 */

public class RequestViewHolder extends RecyclerView.ViewHolder {

    private TextView txtRequestId;
    private TextView txtRequestAddress;
    private TextView txtRequestDate;
    private TextView txtRequestState;
    private TextView txtRequestCirc;

    public RequestViewHolder(View itemView) {
        super(itemView);

        // Bind views
        txtRequestId = itemView.findViewById(R.id.txt_request_id);
        txtRequestAddress = itemView.findViewById(R.id.txt_request_address);
        txtRequestDate = itemView.findViewById(R.id.txt_request_date);
        txtRequestState = itemView.findViewById(R.id.txt_request_state);
        txtRequestCirc = itemView.findViewById(R.id.txt_request_circ);
    }

    /**
     * Needs a Context only to resolve the label strings; for an id of 42 this gives the request_id
     * label, then " :", then 42, or its converted digits under "fa".
     */
    public void configWith(Context context,
                           RequestEntity model) {

        // Bind model field to view field
        txtRequestId.setText(context.getString(R.string.request_id) + " :"
                + (LocaleHelper.getLocale().equals("fa") ?
                        AppUtils.convertToPersianNumbers(model.getId())
                        : model.getId()));
        // Address, date and state are set exactly as the model returns them, with no locale
        // handling.
        txtRequestAddress.setText(model.getAddress());
        txtRequestDate.setText(model.getDate());
        txtRequestState.setText(model.getState());
        txtRequestCirc.setText(context.getString(R.string.request_circ) + " :"
                + (LocaleHelper.getLocale().equals("fa") ?
                        AppUtils.convertToPersianNumbers(model.getCirc())
                        : model.getCirc()));
    }
}
