/*
 * Loads a whole morphology base into memory from a "MORF" resource and answers base-form lookups
 * from it. open() reads the binary record once into two maps: inflected forms mapped to their base
 * forms, and text codes mapped to texts. It then closes the resource file, so later calls never
 * touch storage. getBaseForms() looks a word up in the forms map and returns copies. getInfo()
 * exposes the ids read at open time and the live map sizes through an anonymous view.
 */
package com.evrivo.wrappers.morphology;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Morphology read in Java from the base's "MORF" record: dict id, language code, pair language
 * code (ints), the texts (short count, then short code and UTF text each), then the forms (int
 * count; each a UTF form, a short count of base forms, and per base form a UTF word, a short count
 * of form names and the UTF names).
 */
public class JavaMorphoData implements IMorphologyCore
    {
        /**
         * Keys are lower-cased when loaded, so a lookup only needs to lower-case its word; the
         * stored arrays are never handed out, only copies of them.
         */
        private final HashMap<String, WordForm[]> forms = new HashMap<String, WordForm[]>();
        /**
         * Filled from the text section of the record, keyed by each text's unsigned short code.
         */
        private final HashMap<Integer, String> texts = new HashMap<Integer, String>();
        /**
         * Set from the first two ints of the record and read by the IDictionaryInfo view.
         */
        private int dictId, language;

        @Override
        public void open(String DictPath, String DictName, sldTranslatorListener[] translateListeners,
                         sldPRC PrcFile) throws sldExceptionResource
            {
                // The file must be opened before getResource; the finally block below closes it on
                // success and on failure alike.
                PrcFile.open(DictPath, DictName);
                sldResource r = new sldResource();
                try
                    {
                        PrcFile.getResource(r, "MORF", 0);
                        // Only the first r.size bytes of r.data belong to the resource, so the
                        // stream is bounded to that length rather than the whole array.
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.data, 0, r.size));
                        dictId = in.readInt();
                        language = in.readInt();
                        in.readInt();
                        // The count is unsigned, so it ranges from 0 to 65535; if a code repeats,
                        // the later text replaces the earlier one.
                        for (int n = in.readUnsignedShort(); n > 0; n--)
                            texts.put(in.readUnsignedShort(), in.readUTF());
                        // The form count is a signed int, so a zero or negative count reads no
                        // forms at all.
                        for (int n = in.readInt(); n > 0; n--)
                            {
                                String form = in.readUTF();
                                // The base-form count and each form-name count are unsigned
                                // shorts, so an array can be empty but never negative.
                                WordForm[] bases = new WordForm[in.readUnsignedShort()];
                                for (int i = 0; i < bases.length; i++)
                                    {
                                        bases[i] = new WordForm();
                                        bases[i].word = in.readUTF();
                                        bases[i].formNames = new String[in.readUnsignedShort()];
                                        for (int j = 0; j < bases[i].formNames.length; j++)
                                            bases[i].formNames[j] = in.readUTF();
                                    }
                                // Forms that differ only in case share one key, so a later record
                                // for "Dog" replaces an earlier one for "dog".
                                forms.put(form.toLowerCase(), bases);
                            }
                    }
                catch (IOException e)
                    {
                        // Any read error, including running off the end of a short record,
                        // surfaces as this resource exception; entries put into the maps before
                        // the error stay there.
                        throw new sldExceptionResource(516);
                    }
                finally
                    {
                        // Everything is in memory now, so the file is not kept open.
                        PrcFile.close();
                    }
            }

        @Override
        public void close()
            {
                // After this, getBaseForms returns null for every word, and the info view reports
                // 0 words.
                forms.clear();
            }

        /**
         * Copies are returned, since the caller marks them; the word is matched case-insensitively.
         */
        @Override
        public WordForm[] getBaseForms(String word)
            {
                // A null word gives null; otherwise the word is trimmed and lower-cased first, so
                // " Dogs " is looked up as "dogs".
                WordForm[] bases = word != null ? forms.get(word.trim().toLowerCase()) : null;
                if (bases == null)
                    return null;
                // A new array is built on each call, so replacing an entry in the result leaves
                // the stored array unchanged.
                WordForm[] result = new WordForm[bases.length];
                for (int i = 0; i < bases.length; i++)
                    result[i] = new WordForm(bases[i]);
                return result;
            }

        @Override
        public IDictionaryInfo getInfo()
            {
                // The view reads the fields each time it is asked rather than taking a snapshot,
                // so its answers follow any later open or close.
                return new IDictionaryInfo()
                    {
                        @Override
                        public int getDictID()
                            {
                                return dictId;
                            }

                        @Override
                        public int getLanguageCode()
                            {
                                return language;
                            }

                        @Override
                        public int getPairLanguageCode()
                            {
                                return language;
                            }

                        @Override
                        public int getNumberOfWords()
                            {
                                // Counts distinct lower-cased inflected forms, not base words.
                                return forms.size();
                            }

                        @Override
                        public String getText(int LanguageCode, int TextCode)
                            {
                                // Only the text code selects the text; the language code is not
                                // consulted, and an unknown code gives null.
                                return texts.get(TextCode);
                            }
                    };
            }
    }
