/*
 * Routes permission results for GzbConfControlFragment by request code. The granted, denied and
 * custom-rationale callbacks act only on code 10, where they call the fragment's camera handlers;
 * rationale and intent do nothing.
 */
package com.renlelia.gzb.ui.fragment.conference;

import android.content.Intent;

import com.joker.api.PermissionRequester;
import com.joker.api.callback.PermissionCallbacks;

public class GzbConfControlFragment$$PermissionsProxy
  implements PermissionCallbacks.Proxy<GzbConfControlFragment>
{
/**
 * Untyped entry point that casts and delegates to the typed overload, so passing any other type
 * throws ClassCastException.
 */
public void startSyncRequestPermissionsMethod(Object object)
{
  startSyncRequestPermissionsMethod((GzbConfControlFragment)object);
}

public void granted(GzbConfControlFragment fragment, int requestCode)
{
  switch (requestCode)
  {
    case 10: 
    fragment.cameraGranted();
    break;
  }
}

public void denied(GzbConfControlFragment fragment, int requestCode)
{
  switch (requestCode)
  {
    case 10: 
    fragment.cameraDenied();
    break;
  }
}

public void rationale(GzbConfControlFragment fragment, int requestCode) {}

/**
 * Returns true only for code 10, after the fragment has shown its own rationale; any other code
 * reports false.
 */
public boolean customRationale(GzbConfControlFragment fragment, int requestCode)
{
  boolean handled = false;
  switch (requestCode)
  {
    case 10: 
    fragment.cameraCustomRationale();
    handled = true;
    break;
  }
  return handled;
}

public void intent(GzbConfControlFragment fragment, int requestCode, Intent intent) {}

public void startSyncRequestPermissionsMethod(GzbConfControlFragment fragment)
{
  PermissionRequester.requestPermission(fragment, "null", 0);
}
}
