/*
 * Takes over Activity's managed dialogs in tests. Each id's dialog is made once through the
 * activity's own onCreateDialog, built with create(), and cached in mDialogs; every showDialog
 * then runs onPrepareDialog and shows it. dismissDialog hides a dialog but keeps it, so the next
 * show reuses it and only prepares it again. removeDialog drops the dialog, so the next show
 * builds a fresh one. The protected Activity callbacks are reached by reflection.
 */
package com.zaldavik;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Managed dialogs (showDialog, dismissDialog, removeDialog) as Android runs them: a new dialog is
 * created (its views built) before onPrepareDialog, which Robolectric's own shadow calls first.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * The shadowed activity, on which the reflective calls run.
     */
    @RealObject
    private Activity mActivity;
    /**
     * One cache per shadowed activity, keyed by dialog id, so ids never mix across activities.
     */
    private final Map<Integer, Dialog> mDialogs = new HashMap<>();

    /**
     * The methods are looked up on Activity.class, and invoke still dispatches to the subclass's
     * overrides. A RuntimeException thrown by the callee is rethrown unchanged, so a test sees the
     * app's own failure; checked causes and lookup failures are wrapped in IllegalStateException.
     */
    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Activity.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(mActivity, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form delegates with a null bundle.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            // When onCreateDialog returns null, nothing is cached and false is returned, so a
            // later call tries again.
            dialog = (Dialog) call("onCreateDialog", new Class<?>[] {int.class, Bundle.class}, id, args);
            if (dialog == null) {
                return false;
            }
            // create() builds the views before onPrepareDialog, so prepare code can find them.
            dialog.create();
            mDialogs.put(id, dialog);
        }
        call("onPrepareDialog", new Class<?>[] {int.class, Dialog.class, Bundle.class}, id, dialog, args);
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            // Dismissing an id that was never shown is an error, not a silent no-op.
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Removing an unknown id is ignored.
        Dialog dialog = mDialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The same for activity groups (the tab screen), which Robolectric shadows apart. */
    @Implements(ActivityGroup.class)
    public static class Group extends ShadowManagedDialogs {
    }
}
