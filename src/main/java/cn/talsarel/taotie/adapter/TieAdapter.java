/*
 * Lists ties with a type thumbnail and a name. An offline tie gets a disabled thumbnail, an
 * offline suffix on its name and a hidden modify button. An online tie's modify button opens
 * TieBankDialog. The type chosen there goes to OnTieTypeModifiedListener together with that tie's
 * id, so the listener must be set before a type is picked. The owner replaces the data through
 * setTies and must refresh the list afterwards.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.Tie;
import cn.talsarel.taotie.utils.TieUtils;
import cn.talsarel.taotie.view.TieBankDialog;

import java.util.ArrayList;

public class TieAdapter extends BaseAdapter {
	private ArrayList<Tie> mTies;
    private Context mCtx;
    /**
     * Built once for the name lookup of online ties. The thumbnail lookup in getView creates its
     * own instance for each row.
     */
    private TieUtils tieUtils;
    private OnTieTypeModifiedListener mTieTypeModifiedListener;

    public TieAdapter(Context ctx, ArrayList<Tie> ties) {
        this.mCtx = ctx;
        this.mTies = ties;
        tieUtils = new TieUtils(ctx);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows. getItem indexes the list directly, with no range check.
        return mTies == null ? 0 : mTies.size();
    }

    public void setTies(ArrayList<Tie> ties) {
        mTies = ties;
    }

    public void setOnTieTypeModifiedListener(OnTieTypeModifiedListener listener) {
        mTieTypeModifiedListener = listener;
    }
    
    @Override
    public Tie getItem(int position) {
        return mTies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.list_item_ties, parent, false);
            holder.thumbnailIv = (ImageView) convertView.findViewById(R.id.img_tie_thumbnail);
            holder.nameTv = (TextView) convertView.findViewById(R.id.txt_tie_name);
            holder.modifyImageBtn = (ImageButton) convertView.findViewById(R.id.btn_modify_tie);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Tie tie = getItem(position);
        if (tie != null) {
            int typeId = tie.getType();
            int thumbnailId = new TieUtils(mCtx).getThumbnail(typeId);
            // Offline names come from Tie's static getTypeName. Online names come from a string
            // resource returned by tieUtils.getTieType.
            String tieName = Tie.getTypeName(typeId);
            holder.thumbnailIv.setImageResource(thumbnailId);
            if (tie.isOffline()) {
                holder.thumbnailIv.setEnabled(false);
                // Appends the offline marker to the type name.
                holder.nameTv.setText(String.format("%s (离线)", tieName));
                holder.modifyImageBtn.setVisibility(View.GONE);
            } else {
                holder.thumbnailIv.setEnabled(true);
                holder.nameTv.setText(mCtx.getString(tieUtils.getTieType(typeId)));
                holder.modifyImageBtn.setVisibility(View.VISIBLE);
                // Copied into a final local so that the anonymous listener keeps this row's id
                // even after the view is recycled for another tie.
                final int tieId = tie.getId();
                // The modify button opens the tie-type dialog; the picked type goes to the listener with this tie's id.
                holder.modifyImageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TieBankDialog dialog = new TieBankDialog(mCtx);
                        dialog.setOnTieTypeSelectedListener(new TieBankDialog.OnTieTypeSelectedListener() {

                            @Override
                            public void onTieTypeSelected(int tieType) {
                                mTieTypeModifiedListener.onTieTypeModified(tieId, tieType);
                            }
                        });
                        dialog.create();
                    }
                });
            }
        }

        return convertView;
    }

    public interface OnTieTypeModifiedListener {
        void onTieTypeModified(int tieId, int typeId);
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView thumbnailIv;
        private TextView nameTv;
        private ImageButton modifyImageBtn;
    }

}
