/*
 * Static helpers with no shared state, most of which pass their arguments unchanged to one Android
 * framework or Material components call on the object they receive and return its result. The two
 * no-op methods do nothing.
 */
package org.dranetix.apimodel;

import android.content.res.loader.ResourcesLoader;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

public final class ApiModelUtils {

    public static AutofillId getAutofillId(final TextInputLayout layout) {
        return layout.getAutofillId();
    }

    /**
     * ClassValue.get computes the value for a class on first request and returns the cached value
     * afterwards. The raw types make the result a plain Object, so callers must cast it.
     */
    public static Object getFromCache(final ClassValue classValueCache, final Class clazz) {
        return classValueCache.get(clazz);
    }

    public static void noOp() {
    }

    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }

    public static void noOpAlt() {
    }

    /**
     * The flags are passed through unchanged.
     */
    public static void provideAutofillStructure(final TextInputLayout layout, final ViewStructure structure, final int flags) {
        layout.onProvideAutofillStructure(structure, flags);
    }

    public static void provideAutofillVirtualStructure(final TextInputLayout layout, final ViewStructure structure, final int flags) {
        layout.onProvideAutofillVirtualStructure(structure, flags);
    }

    public static void setKeyboardNavigationCluster(final AppBarLayout appBarLayout, final boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * The color is a packed ARGB int, and mode sets how it combines with what is drawn.
     */
    public static BlendModeColorFilter createBlendModeColorFilter(final int color, final BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
