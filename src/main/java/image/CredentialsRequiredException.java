package image;

import android.content.Intent;

/**
 * Error indicating that the user needs to (re)enter authentication credentials.
 */
public class CredentialsRequiredException extends RequestError {
  private Intent intent;

  /**
   * With no intent set, the superclass message is returned unchanged.
   */
  @Override
  public String getMessage() {
    if (intent != null) {
      return "User needs to (re)enter credentials.";
    } else {
      return super.getMessage();
    }
  }
}
