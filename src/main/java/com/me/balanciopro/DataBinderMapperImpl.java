package com.me.balanciopro;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.me.balanciopro.databinding.ActivityForgotPasswordBinding;
import com.me.balanciopro.databinding.ActivitySignUpBinding;

import java.util.Collections;
import java.util.List;

/**
 * Hand-written in place of the databinding compiler's output: maps each data-binding layout to its
 * binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout id gets null, so every data-binding layout needs its own line here to
        // get a binding.
        if (layoutId == R.layout.activity_sign_up) return new ActivitySignUpBinding(component, view);
        if (layoutId == R.layout.activity_forgot_password) return new ActivityForgotPasswordBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only needed for <merge> roots, which these layouts do not have.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // No tag is mapped to a layout; every tag gives 0.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // No other mappers are merged in, so these two layouts are the whole set.
        return Collections.emptyList();
    }
}
