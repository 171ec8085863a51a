/*
 * Bottom dialog that lists the family role strings from resources; tapping one passes its text to
 * the listener and closes the dialog.
 */
package cn.talsarel.taotie.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.talsarel.taotie.R;

public class FamilyRoleDialog extends BaseDialog {

	private OnFamilyRoleSelectedListener mListener;
	
	/**
	 * Returns this so the call can be chained before create. The listener must be set before a row
	 * is tapped, because the click handler calls it directly.
	 */
	public FamilyRoleDialog setOnFamilyRoleSelectedListener(OnFamilyRoleSelectedListener listener) {
		mListener = listener;
		return this;
	}

	public FamilyRoleDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void initContentView(View rootView) {
		final String[] familyRoles = mCtx.getResources()
				.getStringArray(R.array.family_role_entries);
		final ListView familyRoleLv = (ListView) rootView
				.findViewById(R.id.list_family_role);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
				R.layout.list_item_simple, familyRoles);
		familyRoleLv.setAdapter(adapter);
		familyRoleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter wraps the same resource array, so the tapped position maps straight
				// to the role text shown.
				String selectedRole = adapter.getItem(position);
				mListener.onFamilyRoleSelected(selectedRole);
				dismiss();
			}
		});
	}

	@Override
	protected int getContentViewLayoutResId() {
		return R.layout.dialog_family_role;
	}
	public interface OnFamilyRoleSelectedListener{
		public void onFamilyRoleSelected(String familyRole);
	}
}
