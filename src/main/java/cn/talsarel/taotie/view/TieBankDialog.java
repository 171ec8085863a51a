/*
 * Offers a list of tie types by name and reports the numeric id of the one tapped. The constructor
 * takes the name-to-id map from TieUtils and copies its keys into an array. initContentView shows
 * that array in a ListView and hides the save button. On a tap it looks the row's text up in the
 * map, calls the listener, then closes. Cancel drops both collections and closes.
 */
package cn.talsarel.taotie.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.utils.TieUtils;

import java.util.HashMap;

/**
 * A dialog that indicate different type of tie that you can chosen.
 */
public class TieBankDialog extends BaseDialog {

    public interface OnTieTypeSelectedListener {
        void onTieTypeSelected(int tieType);
    }

    private OnTieTypeSelectedListener mTieTypeSelectedListener;

    public void setOnTieTypeSelectedListener(OnTieTypeSelectedListener listener) {
        mTieTypeSelectedListener = listener;
    }

    private HashMap<String, Integer> mTieBank;
    private String[] mTieBankArr;
    private ListView mTieBankLv;

    public TieBankDialog(Context context) {
        super(context);
        mTieBank = new TieUtils(context).getTieTypes();
        // The array follows the map's key order, which a HashMap leaves unspecified, so the list
        // order is unspecified too.
        mTieBankArr = mTieBank.keySet().toArray(new String[mTieBank.size()]);
    }

    @Override
    protected void initContentView(View rootView) {
        TextView saveTv = (TextView)rootView.findViewById(R.id.txt_dialog_titlebar_save);
        saveTv.setVisibility(View.GONE);

        TextView cancelTv = (TextView)rootView.findViewById(R.id.txt_dialog_titlebar_cancel);
        cancelTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTieBank = null;
                mTieBankArr = null;
                dismiss();
            }
        });

        ArrayAdapter<String> adapter = new
                ArrayAdapter<String>(mCtx, R.layout.list_item_simple, mTieBankArr);
        mTieBankLv = (ListView)rootView.findViewById(R.id.list_tie_bank);
        mTieBankLv.setAdapter(adapter);
        mTieBankLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read as a TextView, so the root of list_item_simple must be a
                // TextView. Its text is the key the adapter displayed, which is why the map lookup
                // finds it.
                String tieType = ((TextView)view).getText().toString();
                int tieTypeId = mTieBank.get(tieType);
                // Called without a check, so setOnTieTypeSelectedListener must come before a row
                // can be tapped.
                mTieTypeSelectedListener.onTieTypeSelected(tieTypeId);
                dismiss();
            }
        });
    }

    @Override
    protected int getContentViewLayoutResId() {
        return R.layout.dialog_tie_bank;
    }
}
