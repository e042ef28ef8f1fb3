// Stand-in for the support library's DrawerLayout, which no served package holds: the drawer is
// the child whose layout_gravity is the given gravity, shown when open and gone when closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
  public DrawerLayout(Context context) {
    super(context);
  }

  public DrawerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    closeDrawer(Gravity.LEFT);
  }

  public boolean isDrawerOpen(int gravity) {
    View drawer = findDrawer(gravity);
    return drawer != null && drawer.getVisibility() == VISIBLE;
  }

  public void openDrawer(int gravity) {
    View drawer = findDrawer(gravity);
    // Here a missing drawer is ignored. The support library's DrawerLayout throws
    // IllegalArgumentException instead.
    if (drawer != null) drawer.setVisibility(VISIBLE);
  }

  public void closeDrawer(int gravity) {
    View drawer = findDrawer(gravity);
    if (drawer != null) drawer.setVisibility(GONE);
  }

  private View findDrawer(int gravity) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
      if (childGravity != LayoutParams.UNSPECIFIED_GRAVITY
          && (childGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)) {
        return child;
      }
    }
    return null;
  }
}
