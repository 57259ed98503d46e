/*
 * Binds the sign-up screen's views to typed fields by looking each one up once in the root view's
 * tree, so an activity can reach its buttons, text fields, toggles and progress bar without
 * searching again. The layout declares no binding variables or observed fields, so the data
 * binding hooks below do nothing and never report pending work.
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
 * Hand-written in place of the generated binding for res/layout/activity_sign_up.xml
 * (plain, no variables). Each field is the view whose id has the field's name.
 * Views that are only clicked are typed View.
 */
public class ActivitySignUpBinding extends ViewDataBinding {
    @NonNull public final Button signUpBtn;
    @NonNull public final Button googleSignupButton;
    @NonNull public final View appleBtnSignup;
    @NonNull public final View signInText;
    @NonNull public final View togglePasswordVisibility;
    @NonNull public final View toggleConfirmPasswordVisibility;
    @NonNull public final EditText editUsernameText;
    @NonNull public final EditText editEmailText;
    @NonNull public final EditText editPassText;
    @NonNull public final EditText editConfPassText;
    @NonNull public final ProgressBar progressBar;

    /**
     * Precondition: root must be the inflated sign-up layout, because each lookup searches only
     * root and its descendants, and findViewById returns null for an id it cannot find.
     */
    public ActivitySignUpBinding(Object bindingComponent, @NonNull View root) {
        // The 0 is the number of observed local fields, which matches onFieldChange always
        // returning false.
        super(bindingComponent, root, 0);
        signUpBtn = root.findViewById(R.id.signUpBtn);
        googleSignupButton = root.findViewById(R.id.googleSignupButton);
        appleBtnSignup = root.findViewById(R.id.appleBtnSignup);
        signInText = root.findViewById(R.id.signInText);
        togglePasswordVisibility = root.findViewById(R.id.togglePasswordVisibility);
        toggleConfirmPasswordVisibility = root.findViewById(R.id.toggleConfirmPasswordVisibility);
        editUsernameText = root.findViewById(R.id.editUsernameText);
        editEmailText = root.findViewById(R.id.editEmailText);
        editPassText = root.findViewById(R.id.editPassText);
        editConfPassText = root.findViewById(R.id.editConfPassText);
        progressBar = root.findViewById(R.id.progressBar);
        // Stores this binding as the root view's tag, which is how
        // DataBindingUtil.getBinding(root) finds it later; it runs only after every field is
        // assigned.
        setRootTag(root);
    }

    /**
     * There are no variables to push into views, so there is never anything pending and
     * invalidateAll has nothing to mark.
     */
    @Override protected void executeBindings() { }
    @Override public boolean hasPendingBindings() { return false; }
    @Override public void invalidateAll() { }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    /**
     * Returning false tells the caller that this layout does not know the variable id, for every
     * id.
     */
    @Override public boolean setVariable(int variableId, Object value) { return false; }
}
