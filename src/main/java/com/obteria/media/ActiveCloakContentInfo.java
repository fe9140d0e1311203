package com.obteria.media;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the status of content that was enqueued for download.
 * 
 */
class ActiveCloakContentInfo {
   private final String contentId;
   private final ActiveCloakUrlType urlType;
   private ActiveCloakDownloadState downloadState;
   private final String url;
   private String statusText;
   private float percent; 
   private long totalBytes;
   private long downloadedBytes;
   private long priority;
   private long retryLimit;
   
   
   /**
    * Only the id, type and URL are set here; the state stays null and the progress fields stay
    * zero until update() is first called.
    */
   public ActiveCloakContentInfo(final String contentId, final ActiveCloakUrlType urlType, final String url) {
      this.contentId = contentId;
      this.urlType = urlType;
      this.url = url;
   }
   
   /** 
    * Function to update the status of the item in the download queue
    * 
    */
   void update(final String statusText, final int downloadState, final float percent, final long totalBytes
         , final long downloadedBytes, final int priority, final int retryLimit) {
      this.statusText = statusText;
      this.percent = percent;
      this.totalBytes = totalBytes;
      this.downloadedBytes = downloadedBytes;
      // Priority and retry limit arrive as int and are widened to long.
      this.priority = priority;
      this.retryLimit = retryLimit;
      // Codes outside 100 to 107 map to null, so getDownloadState() can return null after an
      // update.
      this.downloadState = ActiveCloakContentInfo.ActiveCloakDownloadState.get(downloadState);
   }
   
   public String getContentId() {
      return contentId;
   }
   
   public ActiveCloakUrlType getUrlType() {
      return urlType;
   }
   
   public ActiveCloakDownloadState getDownloadState() {
      return downloadState;
   }
   
   public String getUrl() {
      return url;
   }
   
   public long getTotalBytes() {
      return totalBytes;
   }
   
   public long getDownloadedBytes() {
      return downloadedBytes;
   }
   
   public float getPercent() {
      return percent;
   }
   
   public String getStatusText() {
      return statusText;
   }
   
   public long getPriority() {
	   return priority;
   }
   
   public long getRetryLimit() {
	   return retryLimit;
   }
   
   /**
    * enum to define the DownloadState 
    *
    */
   public static enum ActiveCloakDownloadState {
      /**
       * Codes must stay unique. The static map keeps only the last state registered for a code.
       */
      STARTED(100),
      DOWNLOADING(101),
      COMPLETED(102),
      ERROR(103),
      CANCELLED(104),
      PAUSED(105),
      RESUMED(106),
      QUEUED(107);
      private int code;
      
      /**
       * Raw map keyed by boxed Integer codes. get(int) boxes its argument the same way, so lookups
       * match.
       */
      private static final Map codeToState;
      
      static {
         codeToState = new HashMap();
         for (ActiveCloakDownloadState state : EnumSet.allOf(ActiveCloakDownloadState.class)) {
            codeToState.put(state.getCode(), state);
         }
      }
      
      private ActiveCloakDownloadState(int code) {
         this.code = code;
      }
      
      /**
       * Returns code for this download state.
       * @return
       */
      public int getCode() {
         return code;
      }
      
      /** 
       * Gets Download State from an int code.
       * 
       * @param code Code for the desired state
       * @return ActiveCloakDownloadState corresponding to the code, or null if there is no such code.
       */
      public static ActiveCloakDownloadState get(int code) {
         return (ActiveCloakDownloadState) codeToState.get(code);
      }
   }

}
