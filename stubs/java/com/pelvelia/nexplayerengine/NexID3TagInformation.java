// Stand-in for the NexPlayer engine SDK's ID3 tag set, which cannot be had: it holds the tags.
package com.pelvelia.nexplayerengine;

public class NexID3TagInformation {
    private NexID3TagText title;
    private NexID3TagText album;
    private NexID3TagText artist;
    private NexID3TagText date;
    private NexID3TagText sessionInfo;
    private NexID3TagText trackNumber;
    private NexID3TagText year;
    private NexID3TagText lyric;
    private NexID3TagPicture picture;

    public NexID3TagText getTitle() { return title; }
    public void setTitle(NexID3TagText title) { this.title = title; }
    public NexID3TagText getAlbum() { return album; }
    public void setAlbum(NexID3TagText album) { this.album = album; }
    public NexID3TagText getArtist() { return artist; }
    public void setArtist(NexID3TagText artist) { this.artist = artist; }
    public NexID3TagText getDate() { return date; }
    public void setDate(NexID3TagText date) { this.date = date; }
    public NexID3TagText getSessionInfo() { return sessionInfo; }
    public void setSessionInfo(NexID3TagText sessionInfo) { this.sessionInfo = sessionInfo; }
    public NexID3TagText getTrackNumber() { return trackNumber; }
    public void setTrackNumber(NexID3TagText trackNumber) { this.trackNumber = trackNumber; }
    public NexID3TagText getYear() { return year; }
    public void setYear(NexID3TagText year) { this.year = year; }
    public NexID3TagText getLyric() { return lyric; }
    public void setLyric(NexID3TagText lyric) { this.lyric = lyric; }
    public NexID3TagPicture getPicture() { return picture; }
    public void setPicture(NexID3TagPicture picture) { this.picture = picture; }
}
