/*
 * Binds the camera activity's widgets. bind reads each of twenty views from source by resource id,
 * casts it to the declared type of the matching LenxActivity2 field and stores it there. unbind
 * later clears the same twenty fields. The Finder decides how source is searched, so the same code
 * serves any source the Finder accepts. The only state is the target's fields: bind must run
 * before the activity touches them, and unbind sets them back to null.
 */
package com.obnelor.lenx.lenx;

import android.view.View;

import butterknife.ButterKnife;

import com.obnelor.lenx.R;

/**
 * Parameterised on the activity type so that subclasses of LenxActivity2 can be bound as well. It
 * assigns package-visible fields directly, which is why it lives in the same package as the
 * activity.
 */
public class LenxActivity2$$ViewBinder<T extends LenxActivity2> implements ButterKnife.ViewBinder<T> {
/**
 * Each pair of calls first finds the view and then casts it. The quoted string names the field, so
 * a failure message points at the right member. Fields are filled in the order listed, so a
 * failure partway through leaves the earlier fields set and the later ones unset.
 */
@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, so every id bound here must exist in the
    // inflated layout.
    view = finder.findRequiredView(source, R.id.preview_container, "field 'previewContainer'");
    target.previewContainer = finder.castView(view, R.id.preview_container, "field 'previewContainer'");
    view = finder.findRequiredView(source, R.id.base_view, "field 'baseView'");
    target.baseView = finder.castView(view, R.id.base_view, "field 'baseView'");
    // The preview_frame id feeds the field called previewView, while base_view feeds baseView.
    // Field names and id names do not follow one another.
    view = finder.findRequiredView(source, R.id.preview_frame, "field 'previewView'");
    target.previewView = finder.castView(view, R.id.preview_frame, "field 'previewView'");
    view = finder.findRequiredView(source, R.id.slider, "field 'zoomSlider'");
    target.zoomSlider = finder.castView(view, R.id.slider, "field 'zoomSlider'");
    view = finder.findRequiredView(source, R.id.slider1, "field 'exposureSlider'");
    target.exposureSlider = finder.castView(view, R.id.slider1, "field 'exposureSlider'");
    view = finder.findRequiredView(source, R.id.timer_view, "field 'timerView'");
    target.timerView = finder.castView(view, R.id.timer_view, "field 'timerView'");
    view = finder.findRequiredView(source, R.id.countdown_view, "field 'countDownView'");
    target.countDownView = finder.castView(view, R.id.countdown_view, "field 'countDownView'");
    view = finder.findRequiredView(source, R.id.shutter_button, "field 'shutterButton'");
    target.shutterButton = finder.castView(view, R.id.shutter_button, "field 'shutterButton'");
    view = finder.findRequiredView(source, R.id.timer_textview, "field 'timerTextView'");
    target.timerTextView = finder.castView(view, R.id.timer_textview, "field 'timerTextView'");
    view = finder.findRequiredView(source, R.id.settings_fab, "field 'settingsFAB'");
    target.settingsFAB = finder.castView(view, R.id.settings_fab, "field 'settingsFAB'");
    view = finder.findRequiredView(source, R.id.floating_toolbar, "field 'floatingToolbar'");
    target.floatingToolbar = finder.castView(view, R.id.floating_toolbar, "field 'floatingToolbar'");
    view = finder.findRequiredView(source, R.id.button_2x, "field 'button2x'");
    target.button2x = finder.castView(view, R.id.button_2x, "field 'button2x'");
    view = finder.findRequiredView(source, R.id.button_size, "field 'buttonSize'");
    target.buttonSize = finder.castView(view, R.id.button_size, "field 'buttonSize'");
    view = finder.findRequiredView(source, R.id.button_timer, "field 'buttonTimer'");
    target.buttonTimer = finder.castView(view, R.id.button_timer, "field 'buttonTimer'");
    view = finder.findRequiredView(source, R.id.button_preview, "field 'buttonPreview'");
    target.buttonPreview = finder.castView(view, R.id.button_preview, "field 'buttonPreview'");
    view = finder.findRequiredView(source, R.id.button_switch_camera, "field 'buttonSwitchCamera'");
    target.buttonSwitchCamera = finder.castView(view, R.id.button_switch_camera, "field 'buttonSwitchCamera'");
    view = finder.findRequiredView(source, R.id.button_about, "field 'buttonAbout'");
    target.buttonAbout = finder.castView(view, R.id.button_about, "field 'buttonAbout'");
    view = finder.findRequiredView(source, R.id.permission_dialog, "field 'permissionDialogLayout'");
    target.permissionDialogLayout = finder.castView(view, R.id.permission_dialog, "field 'permissionDialogLayout'");
    view = finder.findRequiredView(source, R.id.grant_permission_button, "field 'grantPermissionButton'");
    target.grantPermissionButton = finder.castView(view, R.id.grant_permission_button, "field 'grantPermissionButton'");
    view = finder.findRequiredView(source, R.id.root_view, "field 'rootView'");
    target.rootView = finder.castView(view, R.id.root_view, "field 'rootView'");
  }

  /**
   * Nulls every field that bind set, so the target holds no view references after it returns.
   * Using any of these fields after unbind gives null.
   */
  @Override public void unbind(T target) {
    target.previewContainer = null;
    target.baseView = null;
    target.previewView = null;
    target.zoomSlider = null;
    target.exposureSlider = null;
    target.timerView = null;
    target.countDownView = null;
    target.shutterButton = null;
    target.timerTextView = null;
    target.settingsFAB = null;
    target.floatingToolbar = null;
    target.button2x = null;
    target.buttonSize = null;
    target.buttonTimer = null;
    target.buttonPreview = null;
    target.buttonSwitchCamera = null;
    target.buttonAbout = null;
    target.permissionDialogLayout = null;
    target.grantPermissionButton = null;
    target.rootView = null;
  }
}
