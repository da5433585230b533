package com.evrivo.collins.english_russian.gem;

/**
 * Plays the sound for the list row at position.
 */
public interface IPlaySound {
    void playListSound(ViewHolderList holder, int position);
}
