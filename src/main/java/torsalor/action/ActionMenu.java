/*
 * An action item whose run opens an ActionTableDialog of the sub-actions collected through
 * addAction, giving each the same ActionUnit. It passes no ActionRunnable to its superclass and
 * relies on its overridden run instead.
 */
package torsalor.action;

import android.content.Context;

import java.util.ArrayList;

import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionUnit;

public class ActionMenu extends ActionItem {

	private final Context mContext;
	private final ArrayList<ActionInterface> mMenu;

	public ActionMenu(Context context, int id, int textId) {
		super(context, id, textId, null);
		mContext = context;
		mMenu = new ArrayList<ActionInterface>();
	}

	public void addAction(ActionInterface action) {
		mMenu.add(action);
	}

	public void run(ActionUnit actionUnit) {
		new ActionTableDialog(mContext, mMenu, actionUnit);
	}
}
