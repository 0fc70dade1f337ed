/*
 * Pads a layout by the system window insets each time insets are dispatched, keeping its content
 * clear of the system bars.
 */
package app.reset;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
	public final LinearLayout layout;
	public InsetsPaddingListener(LinearLayout layout) {
		super();
		this.layout = layout;
	}
	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		var paddingLeft = windowInsets.getSystemWindowInsetLeft();
		var paddingTop = windowInsets.getSystemWindowInsetTop();
		var paddingRight = windowInsets.getSystemWindowInsetRight();
		var paddingBottom = windowInsets.getSystemWindowInsetBottom();
		layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// The same insets are returned, so they still pass on to other views.
		return windowInsets;
	}
}
