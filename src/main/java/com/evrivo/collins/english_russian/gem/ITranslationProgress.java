/*
 * Progress tracker for a translation processed in chunks: remaining chunk count, a
 * chunks-per-second rate with its weight, start and finish steps, a finished check and analize.
 */
package com.evrivo.collins.english_russian.gem;

public interface ITranslationProgress {
    boolean analize();

    int getChunksToGo();

    void setChunksToGo(int count);

    double getChunksPerSecond();

    void setChunksPerSecond(double count);

    long getChunksPerSecondWeight();

    void setChunksPerSecondWeight(long count);

    void finish();

    boolean isFinished();

    void start();
}
