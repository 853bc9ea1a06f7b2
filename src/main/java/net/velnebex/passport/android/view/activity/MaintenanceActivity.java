/*
 * Shows a maintenance screen built from one GeneralItem: newIntent puts the item into the intent,
 * onCreate copies it into the arguments of a MaintenanceFragment under the same key, and pressing
 * back closes the whole task stack instead of going to an earlier screen.
 */
package net.velnebex.passport.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.BaseActivity;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.view.fragment.maintenance.MaintenanceFragment;

public class MaintenanceActivity extends BaseActivity {
	@Override
	public String getScreenName() {
		return "";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance);
		
		// The key must match the one newIntent writes; if the extra is absent, generalItem is null
		// and the fragment gets a null entry.
		GeneralItem generalItem = this.getIntent().getParcelableExtra("KEY_MAINTENANCE_ITEM");
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_MAINTENANCE_ITEM", generalItem);
        
        MaintenanceFragment fragment = new MaintenanceFragment();
        fragment.setArguments(bundle);
        // On recreation the FragmentManager restores the earlier fragment, so the one just built
        // is dropped and no second copy is stacked in R.id.content.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, "MaintenanceFragment").commit();
        }

	}
	
	public static Intent newIntent(Context context, GeneralItem generalItem){
		Intent intent = new Intent(context, MaintenanceActivity.class);
		intent.putExtra("KEY_MAINTENANCE_ITEM", generalItem);
		return intent;
	}
	
	@Override
	public void onBackPressed() {
		// finishAffinity finishes this activity and those below it in the task that share its
		// affinity, so back leaves the maintenance state entirely.
		finishAffinity();
		return;
	}
}
