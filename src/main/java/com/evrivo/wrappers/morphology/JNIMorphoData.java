/*
 * Adapts a native morphology engine to the IMorphologyCore contract. open creates the Native
 * handler on first use and loads the dictionary from a directory path plus a name. getBaseForms
 * and the info object from getInfo then call into that same handler, so open must succeed before
 * either is used. getBaseForms strips stress marks, takes flat base-form/form-name pairs from the
 * engine and groups them into one WordForm per distinct base form.
 */
package com.evrivo.wrappers.morphology;

import com.evrivo.collins.english_russian.gem.Utils;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;
import com.evrivo.morphology.jni.Native;

import java.util.ArrayList;
import java.util.HashMap;

public class JNIMorphoData implements IMorphologyCore
    {
         /**
          * Created lazily by open and reused on later opens; every other method reads through it.
          */
         private Native handler;
        
        @Override
        public void open(String DictPath, String DictName, sldTranslatorListener[] translateListeners,
                         sldPRC PrcFile) throws sldExceptionResource
            {
                if (handler == null)
                    handler = new Native();
                // A slash is appended to the directory, and any nonzero result from the engine
                // becomes resource exception 516.
                int r = handler.open(DictPath + "/", DictName);
                if (r != 0)
                throw new sldExceptionResource(516);
            }
        
        @Override
        public void close()
            {
                if (handler != null)
                    handler.close();
            }
        
        @Override
        public WordForm[] getBaseForms(String word)
            {
                // Stress marks are removed first so the engine sees the bare spelling.
                String s = Utils.removeStress(word);
                String [] res = handler.getBaseForms(s);
                // A null reply from the engine passes straight through as null, while an empty
                // array yields an empty result.
                if (res == null)
                    return null;
                // res holds pairs of base form and form name
                HashMap<String, ArrayList<String>> baseForms = new HashMap<String, ArrayList<String>>();
                // Pairs are read as res[2i] and res[2i+1]; with an odd length the last lone
                // element is dropped by the integer division. For example, [run, V, run, V, run,
                // N] gives one entry, run mapped to [V, N].
                for (int i=0; i < res.length / 2; i++)
                    {
                        ArrayList<String> v = baseForms.get(res[i*2]);
                        if (v==null)                    
                            v = new ArrayList<String>();
                        // Duplicate form names for the same base form are kept once, in first-seen
                        // order.
                        if (!v.contains(res[i*2+1]))                    
                            v.add(res[i*2+1]);
                        // Needed when the list is new; for an existing list it re-stores the same
                        // object.
                        baseForms.put(res[i*2], v);
                    }
                WordForm[] result = new WordForm[baseForms.size()];
                int i=0;
                // HashMap order decides the order of the WordForms, so base forms come back in no
                // fixed order.
                for (String key : baseForms.keySet())
                    {
                        result[i] = new WordForm();
                        result[i].word = key;
                        ArrayList<String> v = baseForms.get(result[i].word);
                        result[i].formNames = v.toArray(new String[v.size()]);
                        i++;
                    }
                return result;
            }
        
        @Override
        public IDictionaryInfo getInfo()
            {
                // Each call returns a fresh view with nothing cached; every getter queries the
                // handler when called.
                return new IDictionaryInfo()
                    {
                        @Override
                        public int getDictID()
                            {
                                // Header slots 6, 5 and 4 back the dictionary ID, language code
                                // and word count respectively.
                                return handler.getHeaderInt(6);
                            }

                        @Override
                        public int getLanguageCode()
                            {
                                return handler.getHeaderInt(5);
                            }
                        
                        @Override
                        public int getNumberOfWords()
                            {
                                return handler.getHeaderInt(4);
                            }
                        
                        @Override
                        public String getText(int LanguageCode, int TextCode)
                            {
                                String str = null;
                                // LanguageCode is not used; text codes 7 and 8 both map to info
                                // slot 0, and any code not listed leaves str null.
                                switch (TextCode)
                                    {
                                    case 7 :
                                    case 8 :
                                        str = handler.getInfo(0);
                                        break;
                                    
                                    case 9 :
                                        str = handler.getInfo(1);
                                        break;
                                    
                                    case 10 :
                                        str = handler.getInfo(2);
                                        break;
                                    
                                    case 301 :
                                        str = handler.getInfo(3);
                                    	break;
                                        
                                    case 300 :
                                        str = handler.getInfo(4);
                                        break;
                                    }
                                return str;
                            }

                        @Override
                        public int getPairLanguageCode()
                            {
                                // Reports the same value as getLanguageCode, header slot 5.
                                return getLanguageCode();
                            }
                        
                    };
            }
        
    }
