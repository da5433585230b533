package com.evrivo.collins.english_russian.gem;

/**
 * Plays the sound of the list row in holder from dictionary dictId.
 */
public interface IPlaySound {
    void playListSound(ViewHolderList holder, int dictId);
}
