/*
 * Copies the group picked in the editor's spinner onto the edited location, then asks the editor
 * to expand its save section.
 */
package app.bottomsheet;

import android.view.View;
import android.widget.AdapterView;

class GroupSpinnerListener implements AdapterView.OnItemSelectedListener {
    final VirtualFenceEditor editor;

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the create-new-group entry; the empty name it stores makes saving open the
        // new-group dialog.
        if (position == 0)
            editor.location.setGroupName("");
        else
            editor.location.setGroupName(editor.groupNames.get(position));
        editor.expandSheet();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    GroupSpinnerListener(VirtualFenceEditor parent) {
        editor = parent;
    }
}
