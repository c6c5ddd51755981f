package androidx.databinding;

import android.view.View;

import com.zalvono.sylibx.login.ui.R;
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginBinding;

/**
 * Written by hand as the data-binding compiler would (no annotation processing here):
 * DataBindingUtil instantiates this class to turn a layout's root view into its binding.
 * The only data-binding layout is the sign-in library's activity_login.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_login) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (ActivityLoginBinding.LAYOUT_TAG.equals(tag)) {
                return new ActivityLoginBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout here has merge roots, so none binds several views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        if (ActivityLoginBinding.LAYOUT_TAG.equals(tag)) {
            return R.layout.activity_login;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return localId == 0 ? "_all" : null;
    }
}
