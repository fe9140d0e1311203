package com.obteria.media;

/**
 * For language based content, this class comprises of 2 strings.
 * The Language Name which is the user selectable string and the Language ID which is 
 * the corresponding internal name for referencing it
 *
 */
public class ActiveCloakAudioOption {
    private String languageName;
    
    private String languageId;

    /**
     * Both values are stored as given, with no null or empty check, so the getters can return
     * null.
     */
    public ActiveCloakAudioOption(final String languageName, final String languageId){
        this.languageName = languageName;
        this.languageId = languageId;
    }
    
    /** 
     * Function to return the language name as a string
     * 
     * @return the Language name
     */
    public String getLanguageName() {
        return languageName;
    }
    
    /** 
     * Function to return the language id that corresponds to the language name as a string
     * 
     * @return the Language ID
     */
    public String getLanguageId() {
        return languageId;
    }
}
