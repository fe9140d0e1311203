package com.obteria.media;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The ContentManager is used to download content,acquire licenses and 
 * query license states.
 *
 */
public class ActiveCloakContentManager {
   
   private ActiveCloakAgent agent = null;
   /**
    * Each manager has its own CloakBridge, separate from the agent's static one.
    */
   private CloakBridge bridge = new CloakBridge();
   /**
    * 0 means no downloader is running. Every download call except startDownloader throws while it
    * is 0.
    */
   private int downloaderId = 0;
   /**
    * Single puts, gets and removes are atomic, but iterating a view of this map still needs a lock
    * on the map itself.
    */
   private Map contentInfos = Collections.synchronizedMap(new HashMap());
   private String currentUrl = null;

   public ActiveCloakContentManager(ActiveCloakAgent agent) {
      this.agent = agent;
   }
   
   /**
    * Acquire content license using the specified content URL. Requests are handed to the request listener;
    * when it does not send them, the default sending is used.
    * @param url  The content URL
    * @throws ActiveCloakException
    */
   public void acquireLicense(final String url, final ActiveCloakSendUrlRequestListener requestListener
         , final ActiveCloakEventListener eventListener, final String header) throws ActiveCloakException {
      DataListener dataListener = new DataListener() {
         @Override
         void onData(long sessionId, Object userData, String url, String header, byte[] body) throws ActiveCloakException {
            // The request listener is asked first. Only when it returns false is the body sent
            // through the bridge for this session; exceptions from either call propagate.
            if (!requestListener.sendUrlRequest(ActiveCloakSendUrlRequestReason.LicenseAcquisition, url, header, body)) {
               bridge.sendUrlRequest(sessionId, url, header, body);
            }
         }
      };
      EventListener listener = new EventListener() {
         @Override
         void onEvent(long sessionId, ActiveCloakEventType eventInfoId, EventInfo eventInfo, MediaEventData eventData) {
            // Only the event type and the three results and string of eventData are forwarded; the
            // session id and eventInfo are dropped.
            eventListener.onEvent(eventInfoId, eventData.getResult1(), eventData.getResult2(), eventData.getResult3(), eventData.getString());
         }
      };
      bridge.acquireLicense(url, dataListener, listener, header);
   }
   
   /**
    * Acquire content license using the specified content URL and an optional user defined header string.
    * The request listener is called to send the license acquisition message; when it does not send it,
    * the default sending is used.
    * @param url  Content URL
    * @param header User defined header string
    * @throws ActiveCloakException
    */
   public void acquireLicense(final String requestUrl, final String url, final String header, final ActiveCloakSendUrlRequestListener requestListener
         , final ActiveCloakEventListener eventListener, final String parameters) throws ActiveCloakException {
      DataListener dataListener = new DataListener() {
         @Override
         void onData(long sessionId, Object userData, String url, String header, byte[] body) throws ActiveCloakException {
            if (!requestListener.sendUrlRequest(ActiveCloakSendUrlRequestReason.LicenseAcquisition, url, header, body)) {
               bridge.sendUrlRequest(sessionId, url, header, body);
            }
         }
      };
      EventListener listener = new EventListener() {
         @Override
         void onEvent(long sessionId, ActiveCloakEventType eventInfoId, EventInfo eventInfo, MediaEventData eventData) {
            eventListener.onEvent(eventInfoId, eventData.getResult1(), eventData.getResult2(), eventData.getResult3(), eventData.getString());
         }
      };
      // Unlike the other overload, this passes a separate request URL and parameters.
      bridge.acquireLicense(requestUrl, url, header, dataListener, listener, parameters);
   }

   /**
    * Get the header that's used to acquire content license for specified content URL.
    * @param url  The content URL
    * @param urlType The type of url
    * @return  The string containing the header
    * @throws ActiveCloakException
    */
   public String getContentHeader(String url, ActiveCloakUrlType urlType) throws ActiveCloakException {
      // parameter 14 takes the URL type
      bridge.setIntParam(14, urlType.getValue());
      // Parameter 14 is set first so that this lookup, which takes only the URL, uses the given
      // type.
      return bridge.getContentHeader(url);
   }
   
   /**
    * Get the header information using the specified content URL and the URL type.
    * @param url  The content URL
    * @param urlType  Type of URL
    * @return HeaderInfo object
    * @throws ActiveCloakException
    */
   public ActiveCloakContentHeaderInfo getContentHeaderInfo(String url, ActiveCloakUrlType urlType) throws ActiveCloakException {
      // parameter 14 takes the URL type
      bridge.setIntParam(14, urlType.getValue());
      return bridge.getContentHeaderInfo(url);
   }
   
   /**
    * Get license rights using the specified key ID.
    * @param keyId  Key ID of the license
    * @param rightsType  Type of license rights
    * @return LicenseRights object
    * @throws ActiveCloakException
    */
   public ActiveCloakContentLicenseRights getLicenseState(String keyId, ActiveCloakLicenseRightType rightsType) throws ActiveCloakException {
      return bridge.getLicenseRights(keyId, rightsType.getValue());
   }
   
   /**
    * This method will delete the license using its key ID. 
    * @param kId key Id for the DRM license
    * @throws ActiveCloakException
    */
   public int deleteLicenseUsingKId(String kId) throws ActiveCloakException {
      // Returns the bridge's int result unchanged.
      return bridge.deleteLicense(kId);
   }
   
   /**
    * Starts the clean operation of the license store
    * @param pauseTime duration between the clean operations
    * @param eventListener
    * @throws ActiveCloakException
    */
   public void startCleanLicenseStore(int pauseTime, final ActiveCloakEventListener eventListener) throws ActiveCloakException {
      // parameter 18 takes the pause between clean operations
      bridge.setIntParam(18, pauseTime);
      //Start so set the event Listener
      if (pauseTime > 0) {
         // The listener is replaced only when pauseTime is positive. For zero or less the
         // parameter is still set, but the earlier listener is kept and eventListener is not used.
         bridge.setEventListener(new EventListener() {
            @Override
            void onEvent(long sessionId, ActiveCloakEventType eventInfoId, EventInfo eventInfo, MediaEventData eventData) {
               eventListener.onEvent(eventInfoId, eventData.getResult1(), eventData.getResult2(), eventData.getResult3(), eventData.getString());
            }
         });
      }
   }
   
   /** 
    * Cancels the active clean operation of a license store.
    * @throws ActiveCloakException
    */
   public void cancelCleanLicenseStore() throws ActiveCloakException {
      bridge.cancelCleanLicenseStore(); 
   }
   
   /** 
    * Starts the downloader for the specified url, stopping a running one first.
    * @param url The URL for the downloader. 
    * @throws ActiveCloakException 
    */
   void startDownloader(final String url) throws ActiveCloakException {
      // Stopping first means at most one downloader id is held at a time.
      if (downloaderId != 0) {
         stopDownloader();
      }
      
      // Clear any existing downloads
      contentInfos.clear();
      
      currentUrl = url;
      try {
         ResultCode downloader = bridge.startDownloader(currentUrl, new PlaybackListener() {
            @Override
            void onPlaybackInfo(String contentId, int urlType, String url, String statusMessage, int downloadState, float percent,
                  long totalBytes, long downloadedBytes, int priority, int retryLimit) {
               // The first report for an id registers it with id, type and URL; every report,
               // the first too, then fills its status fields. urlType indexes values(), so an
               // out-of-range value throws inside the callback.
               if (contentInfos.get(contentId) == null) {
                  contentInfos.put(contentId, new ActiveCloakContentInfo(contentId, ActiveCloakUrlType.values()[urlType], url));
               }
               ((ActiveCloakContentInfo)contentInfos.get(contentId)).update(statusMessage, downloadState, percent, totalBytes, downloadedBytes
            		   , priority, retryLimit);
               // Finished or cancelled content is dropped from the list
               if (((ActiveCloakContentInfo)contentInfos.get(contentId)).getDownloadState() == ActiveCloakContentInfo.ActiveCloakDownloadState.COMPLETED || 
                     ((ActiveCloakContentInfo)contentInfos.get(contentId)).getDownloadState() == ActiveCloakContentInfo.ActiveCloakDownloadState.CANCELLED) {
                  // Only COMPLETED and CANCELLED entries are removed; ERROR and the other
                  // states stay listed. A later report for a removed id registers it again.
                  contentInfos.remove(contentId);
               }
            }
         });
         // If startDownloader throws, the stack trace is printed and the exception goes on to the
         // caller: downloaderId stays 0, currentUrl holds the new URL and the list is already
         // cleared.
         downloaderId = downloader.getValue();
      } catch (ActiveCloakException e1) {
         e1.printStackTrace();
         throw e1;
      }
   }
   
   /** 
    * Stops the running downloader.
    * @throws ActiveCloakException
    */
   void stopDownloader() throws ActiveCloakException {
      if (downloaderId == 0) {
         throw new ActiveCloakException("Called stopDownloader without a running downloader.");
      }
      
      // The id is cleared only after the bridge call, so it stays set if it throws.
      bridge.stopDownloader(downloaderId);
      downloaderId = 0;
      
   }
   
   /** 
    * Enqueue a content item for downloading with the running downloader.
    * 
    * @param contentId The content id to add.
    * @param urlType The content url type.
    * @return the result reported by the downloader.
    * @throws ActiveCloakException 
    */
   boolean queueDownload(final String contentId, ActiveCloakUrlType urlType, final String url, long options, String tags) throws ActiveCloakException {
      if (downloaderId == 0) {
         throw new ActiveCloakException("Called queueDownload without a running downloader.");
      }
      
      // Sends the ordinal, not getValue(), matching how reports map the type back through
      // values()[urlType].
      return bridge.queueDownload(downloaderId, contentId, urlType.ordinal(), url, options, tags);
   }
   
   /** 
    * @param contentId The content id of the download to cancel.
    * @throws ActiveCloakException  
    */
   void cancelDownload(final String contentId) throws ActiveCloakException {
      if (downloaderId == 0) {
         throw new ActiveCloakException("Called cancelDownload without a running downloader.");
      }
      bridge.cancelDownload(downloaderId, contentId);
   }

   /**
    * Cancel all downloads.
    * @throws ActiveCloakException 
    */
   void cancelAllDownloads() throws ActiveCloakException {
      if (downloaderId == 0) {
         throw new ActiveCloakException("Called cancelAllDownloads without a running downloader.");
      }
      bridge.cancelAllDownloads(downloaderId);
   }
   
   /**
    * Pauses a download.
    * @param contentId Identifies the content to pause.
    * @throws ActiveCloakException 
    */
   void pauseDownload(final String contentId) throws ActiveCloakException {
      if (downloaderId == 0) {
         throw new ActiveCloakException("Called pauseDownload without a running downloader.");
      }
      bridge.pauseDownload(downloaderId, contentId);
   }
   
   /**
    * Resumes a paused download.
    * @param contentId Identifies the content to resume.
    * @throws ActiveCloakException
    */
   void resumeDownload(final String contentId) throws ActiveCloakException {
      if (downloaderId == 0) {
         throw new ActiveCloakException("Called resumeDownload without a running downloader.");
      }
      bridge.resumeDownload(downloaderId, contentId);
   }
   
   /**
    * Returns a live view backed by the map, not a copy. Entries appear and vanish as reports
    * arrive, and iterating it needs a lock on the map.
    */
   Collection getContentInfos() {
      return contentInfos.values();
   }
}
