package com.obteria.media;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ir.app.ApplicationManager;

import java.io.IOException;

/**
 * The Agent acts as an entry point of the Media SDK. Before other APIs can be used, the first thing to do in the 
 * application is to create an instance of the agent. The app should call the provision() method to provide the
 * agent with the client provisioning data.
 *
 */
public class ActiveCloakAgent {
   /**
    * Returns the context only when the agent was built with an Activity; for an application or
    * service context it returns null.
    */
   protected Activity getActivity() {
      if (context instanceof Activity)
         return (Activity) context;
      return null;
   }

   /**
    * Kept so restore() can install the assets again with the same context the constructor used.
    */
   private Context context = null;

   /**
    * Private listener to device ID changed events
    */
   private ActiveCloakDeviceIdChangedListener deviceIdListener = null;

   /**
    * The application manager, created once for all agents.
    */
   private static ApplicationManager applicationManager = null;

   /**
    * Centralized access to the CloakBridge.
    */
   private static CloakBridge bridge = new CloakBridge();
   
   private static final String warningMessage = "WARNING: A development library is being used in this application. It should not be used in a Production environment.";
   private static final String logTag = "ActiveCloak";
   /**
    * Matched case-insensitively anywhere in the version string, so "pass stub" or "Pass Stub" also
    * counts.
    */
   private static final String passStubMarker = "PASS STUB";
   private static final int maxUrlRequests = 10;
   /**
    * Static, so the limit of 10 is shared by every agent in the process and only resets when the
    * process starts again.
    */
   private static int urlRequestCount = 0;

   /**
    * Creates an agent, setting up the application manager and installing the assets.
    * A warning is shown when a pass stub library is in use.
    * 
    * @param context Android context
    * @param listener to the deviceId changed event
    */
   public ActiveCloakAgent(Context context, ActiveCloakDeviceIdChangedListener listener) throws ActiveCloakException {
      this.context = context;
      this.deviceIdListener = listener;

      // Create the application manager if one does not exist yet.
      if (applicationManager == null) {
         try {
            // The manager is static and built only once, with the application context, so later
            // agents reuse it even when they pass a different context. Any failure is rethrown
            // with only its message.
            applicationManager = new ApplicationManager("DALVIKVM", context.getApplicationContext(), null);
         }
         catch (Exception e) {
            throw new ActiveCloakException(e.getMessage());
         }
      }
      try {
         // Assets are installed on every construction, not only when the manager is first created.
         bridge.installAssets(context);
      }
      catch (IOException e) {
         throw new ActiveCloakException(e.getMessage());
      }
      // Runs last, after the assets are installed. It reads the version string, which throws when
      // that string is null or empty, so construction fails in that case too.
      showPassStubWarning(context);
   }
   
   /**
    * This method is included for provisioning.
    * Changes of the device ID are reported to the device ID listener.
    *
    * @return the device ID
    */
   public String getDeviceId() throws ActiveCloakException {
      LicenseCallback callback = new LicenseCallback() {
         @Override
         void onLicense(LicenseSession session, String deviceId, String previousDeviceId)throws ActiveCloakException {
            // The listener is called without a null check, so the agent must have been built with
            // a listener before this is used. The previous ID goes first, the new ID second.
            deviceIdListener.deviceIdChanged(previousDeviceId, deviceId);
         }
      };
      return bridge.getDeviceId(callback, null);
   }

   /**
    * This method is included for provisioning
    * The versionString is a unique identifier for the version of the MediaSDK
    *
    * @return the versionstring
    */
   public static String getVersionString() throws ActiveCloakException {
      // Static, so it works without an agent instance through the shared bridge.
      return bridge.getVersionString();
   }

   protected void showPassStubWarning(Context context) throws ActiveCloakException {
      if (isPassStub()) {
         try {
            // An Activity's toast is posted to its UI thread. Other contexts show it on the
            // calling thread, which fails without a Looper; such failures are swallowed so the
            // warning never stops construction.
            if (context instanceof Activity) {
               final Activity act = (Activity) context;
               act.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        Toast toast = Toast.makeText(act, warningMessage, Toast.LENGTH_LONG);
                        toast.show();
                     }
                     catch (Exception e) {
                        //eat exceptions
                     }
                  }
               });
            }
            else {
               Toast toast = Toast.makeText(context, warningMessage, Toast.LENGTH_LONG);
               toast.show();
            }
         }
         catch (Exception e) {
            //eat exceptions
         }
         // The log warning is written even when the toast could not be shown.
         logWarning();
      }
   }

   protected void logWarning() throws ActiveCloakException {
      Log.w(logTag, warningMessage);
   }

   protected boolean isPassStub() throws ActiveCloakException {
      String versionString = getVersionString();
      //throw an exception if we can't access an expected functionality of the library
      if (versionString == null || versionString.length() == 0)
         throw new ActiveCloakException("Version String not found.");
      // Example: a version string "2.1 Pass Stub build" gives true.
      return versionString.toLowerCase().contains(passStubMarker.toLowerCase());
   }

   /**
    * increments the # of url requests, allows a max of 10 per application invocation
    * @throws ActiveCloakException
    */
   protected void incrementUrlRequestCount() throws ActiveCloakException {
      // Post-increment: calls 1 to 10 see counts 0 to 9 and pass; the 11th sees 10 and throws. The
      // counter still grows on every rejected call.
      if (urlRequestCount++ >= maxUrlRequests) {
         throw new ActiveCloakException("The pass stub allows a maximum of 10 content URLs per invocation. Restart your application to reset the counter.");
      }
   }

   /**
    * Deletes the license store.
    * @throws ActiveCloakException 
    */
   public void deleteLicenseStore() throws ActiveCloakException {
      bridge.deleteLicenseStore();
   }

   /**
    * Provision MediaSDK with the client provisioning data.
    *
    * @param data the client provisioning data
    * @throws ActiveCloakException 
    */
   public void provision(byte[] data) throws ActiveCloakException {
      bridge.provision(data);
   }

   /**
    * This method is included for provisioning
    * The getProvisioningData is a block of provisioning data built by the mediasdk
    *
    * @return the provisioning data
    */
   public String getProvisioningData() throws ActiveCloakException {
      return bridge.getProvisioningData();
   }

   /**
    * Querys the MediaSDK to determine if the MediaSDK has been provisioned.
    *
    * @return true if the MediaSDK is provisioned, otherwise false.
    * @throws ActiveCloakException 
    */
   public boolean isProvisioned() throws ActiveCloakException {
      return bridge.isProvisioned();
   }

   /**
    * Revokes the provisioning by feeding null provisioning data.
    * Call provision(data) to enable the application again.
    * @throws ActiveCloakException 
    */
   public void revoke() throws ActiveCloakException {
      bridge.provision(null);
   }

   /**
    * Feeds empty provisioning data and installs the assets again.
    * @throws ActiveCloakException 
    */
   public void restore() throws ActiveCloakException {
      // Feeds an empty array, unlike revoke(), which feeds null, and then installs the assets
      // again with the stored context.
      bridge.provision(new byte[0]);
      try {
         bridge.installAssets(context);
      }
      catch (IOException e) {
         throw new ActiveCloakException(e.getMessage());
      }
   }

   /**
    * Resets the Performance report.
    * @throws ActiveCloakException 
    */
   public void resetPerfReport() throws ActiveCloakException {
      bridge.perfReport(true);
   }

   /**
    * Dumps the Performance Report.
    * @throws ActiveCloakException 
    */
   public void dumpPerfReport() throws ActiveCloakException {
      bridge.perfReport(false);
   }

   /**
    * This is the default implementation of SendUrlRequest.
    * It hands the request to the MediaSDK.
    * 
     * @param reason
     * @param url
     * @param header
     * @param body
     * @return True
     * @throws ActiveCloakException 
     */
   public boolean defaultSendUrlRequest(ActiveCloakSendUrlRequestReason reason, String url, String header, byte[] body) throws ActiveCloakException {

      // Always uses session 0, and the reason is not passed on. It returns true unless
      // sendUrlRequest throws, and that exception propagates unchanged.
      bridge.sendUrlRequest(0, url, header, body);

      return true;
   }

   /**
    * This is a generic implementation of the ProcessUrlResponse.
    * It passes the raw response data to the MediaSDK.
    * 
     * @throws ActiveCloakException 
     */
   public void processUrlResponse(byte[] response) throws ActiveCloakException {
      // Always writes to session 0; bridge exceptions propagate unchanged.
      bridge.processUrlResponse(0, response);
   }
}
