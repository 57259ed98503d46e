/*
 * Looks up the forgot-password layout's views once, in the constructor, on the root that is passed
 * in, and keeps them in public fields. setRootTag then stores this binding on the root, so data
 * binding can find it again from that view. The layout has no observables or variables, so the
 * remaining ViewDataBinding methods do nothing and report no pending work.
 */
package com.me.balanciopro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.me.balanciopro.R;

/**
 * Hand-written in place of the generated binding for res/layout/activity_forgot_password.xml
 * (plain, no variables). Each field is the view whose id has the field's name.
 * Toggles and containers are typed View.
 */
public class ActivityForgotPasswordBinding extends ViewDataBinding {
    @NonNull public final Button sendCodeBtn;
    @NonNull public final Button resetPasswordBtn;
    /**
     * A plain View type means any widget in the layout fits this field, but only View methods such
     * as click listeners and visibility are available without a cast.
     */
    @NonNull public final View togglePasswordVisibility;
    @NonNull public final View toggleConfirmPasswordVisibility;
    @NonNull public final EditText editEmailText;
    @NonNull public final EditText editCodeText;
    @NonNull public final EditText editNewPassText;
    @NonNull public final EditText editConfirmPassText;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final View resetPasswordLayout;
    @NonNull public final View emailLayout;

    public ActivityForgotPasswordBinding(Object bindingComponent, @NonNull View root) {
        // Zero observable local fields, which is consistent with onFieldChange always returning
        // false.
        super(bindingComponent, root, 0);
        sendCodeBtn = root.findViewById(R.id.sendCodeBtn);
        resetPasswordBtn = root.findViewById(R.id.resetPasswordBtn);
        togglePasswordVisibility = root.findViewById(R.id.togglePasswordVisibility);
        toggleConfirmPasswordVisibility = root.findViewById(R.id.toggleConfirmPasswordVisibility);
        editEmailText = root.findViewById(R.id.editEmailText);
        editCodeText = root.findViewById(R.id.editCodeText);
        editNewPassText = root.findViewById(R.id.editNewPassText);
        editConfirmPassText = root.findViewById(R.id.editConfirmPassText);
        progressBar = root.findViewById(R.id.progressBar);
        resetPasswordLayout = root.findViewById(R.id.resetPasswordLayout);
        emailLayout = root.findViewById(R.id.emailLayout);
        // This runs after every lookup and links the root view to this binding.
        setRootTag(root);
    }

    /**
     * There is nothing to bind, so this is empty.
     */
    @Override protected void executeBindings() { }
    @Override public boolean hasPendingBindings() { return false; }
    @Override public void invalidateAll() { }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    /**
     * This returns false for every id, so setting any variable has no effect.
     */
    @Override public boolean setVariable(int variableId, Object value) { return false; }
}
