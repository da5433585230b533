package com.paragon.Iservice;

import android.net.Uri;

interface IEvrivoService {
    String getText(in Uri textUri, boolean toWeb);
    void translateCache(in Uri textUri);
    int getSoundIndex(in Uri wordUri);
    boolean getSound(String mFile, int index, int dictId);
    int getSoundFrequence(int id, int dictId);
    boolean hasMoreDict();
    boolean isDictRegistred();
    int getDictId();
    int getPairDictId();
}
