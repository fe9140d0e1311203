/*
 * Drives downloads through one agent and its content manager, naming each download by URL instead
 * of content id. Starting, stopping, queuing and cancelling all downloads go straight to the
 * manager. The other calls scan the manager's content-info list, compare each entry's URL with
 * equals, and act on the matching entry's content id, or read its percent or download state.
 */
package com.obteria.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TestDownloader
{
	private ActiveCloakAgent agent;
	/**
	 * Built from the agent in the constructor and never replaced; every method works through it.
	 */
	private ActiveCloakContentManager contentManager;
	public TestDownloader(Context context) throws ActiveCloakException
	{
		// The device-id listener is empty, so id changes are dropped here.
		agent = new ActiveCloakAgent(context,new ActiveCloakDeviceIdChangedListener() {
	            @Override
	            public void deviceIdChanged(String previousDeviceId, String deviceId) {
	            }
	        });
		contentManager = new ActiveCloakContentManager(agent);
	}
	public void startDownloader(String url) throws ActiveCloakException
	{
		contentManager.startDownloader(url);
	}
	public void stopDownloader() throws ActiveCloakException
	{
		contentManager.stopDownloader();
	}
	/**
	 * Returns the manager's result unchanged; the other calls recover contentId later by matching
	 * url.
	 */
	public boolean queueDownload(String contentId, ActiveCloakUrlType urlType, String url, long options, String tags) throws ActiveCloakException
	{
		return contentManager.queueDownload(contentId, urlType, url, options, tags);
	}
	/**
	 * Every entry with this URL is cancelled, not just the first. No match does nothing. Each cancel
	 * removes its entry from the live list, so a copy of it is walked.
	 */
	public void cancelDownload(String url) throws ActiveCloakException
	{
		Collection contentInfos = new ArrayList(contentManager.getContentInfos());
        Iterator it = contentInfos.iterator();
        while (it.hasNext()) {
            ActiveCloakContentInfo contentInfo = (ActiveCloakContentInfo) it.next();
            // A null url argument matches no entry, since equals is called on the entry's URL.
            if (contentInfo.getUrl().equals(url))
            {
            	contentManager.cancelDownload(contentInfo.getContentId());
            }
        }
	}
	public void cancelAllDownloads() throws ActiveCloakException
	{
		contentManager.cancelAllDownloads();
	}
	public void pauseDownload(String url) throws ActiveCloakException
	{
		// The live list is walked directly here, not a copy; every entry with this URL is paused,
		// and an unknown URL does nothing.
		Collection contentInfos = contentManager.getContentInfos();
        Iterator it = contentInfos.iterator();
        while (it.hasNext()) {
            ActiveCloakContentInfo contentInfo = (ActiveCloakContentInfo) it.next();
            if (contentInfo.getUrl().equals(url))
            {
            	contentManager.pauseDownload(contentInfo.getContentId());
            }
        }
	}
	public void resumeDownload(String url) throws ActiveCloakException
	{
		// Same pattern as pauseDownload: every matching entry is resumed, and no match does
		// nothing.
		Collection contentInfos = contentManager.getContentInfos();
        Iterator it = contentInfos.iterator();
        while (it.hasNext()) {
            ActiveCloakContentInfo contentInfo = (ActiveCloakContentInfo) it.next(); 
            if (contentInfo.getUrl().equals(url))
            {
            	contentManager.resumeDownload(contentInfo.getContentId());
            }
        }
	}
	public float getPercentComplete(String url)
	{
		// Only the first matching entry is read, so later entries with the same URL are ignored.
		Collection contentInfos = contentManager.getContentInfos();
        Iterator it = contentInfos.iterator();
        while (it.hasNext()) {
            ActiveCloakContentInfo contentInfo = (ActiveCloakContentInfo) it.next();
            if (contentInfo.getUrl().equals(url))
            {
            	return contentInfo.getPercent();
            }
        }
        // An unknown URL gives 0, which can't be told apart from an entry at 0 percent.
        return 0;
	}
	public boolean isPaused(String url)
	{
		Collection contentInfos = contentManager.getContentInfos();
        Iterator it = contentInfos.iterator();
        while (it.hasNext()) {
            ActiveCloakContentInfo contentInfo = (ActiveCloakContentInfo) it.next();
            if (contentInfo.getUrl().equals(url))
            {
            	// Any state other than PAUSED, COMPLETED included, gives false for the first
            	// match.
            	if (contentInfo.getDownloadState() == ActiveCloakContentInfo.ActiveCloakDownloadState.PAUSED)
            	{
            		return true;
            	}
            	else
            	{
            		return false;
            	}
            }
        }
        // No entry with this URL gives false.
        return false;
	}
	/**
	 * The first entry with this URL decides. Returns true when no entry has it, since the content
	 * manager drops completed downloads from its list.
	 */
	public boolean isCompleted(String url)
	{
		Collection contentInfos = contentManager.getContentInfos();
        Iterator it = contentInfos.iterator();
        while (it.hasNext()) {
            ActiveCloakContentInfo contentInfo = (ActiveCloakContentInfo) it.next();
            if (contentInfo.getUrl().equals(url))
            {
            	if (contentInfo.getDownloadState() == ActiveCloakContentInfo.ActiveCloakDownloadState.COMPLETED)
            	{
            		return true;
            	}
            	else
            	{
            		return false;
            	}
            }
        }
        return true;
	}
}
