/*
 * Holds one opened dictionary engine together with its optional sound and morphology resources,
 * and builds the Dictionary objects for it: the main one, plus its reverse pair when one exists.
 * Each Dictionary is indexed both by numeric ID and by direction string, so callers can look it up
 * by ID, by engine or by Direction. close releases the sound cores, then the bundle, the engine
 * and morphology, in that order.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldBundle;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldExceptionResource;

import java.util.HashMap;

public class Bundle {
    /**
     * Maps each dictionary ID to its Dictionary. It holds one or two entries, filled in the
     * constructor.
     */
    private HashMap<Integer, Dictionary> dictionaries;
    /**
     * Holds the same dictionaries keyed by Direction.toString(), so lookups depend on that string
     * form.
     */
    private HashMap<String, Dictionary> directions;
    private sldDecoder engine;
    private sldBundle bundle;
    private Sound sound;
    private Morphology morpho;
    
    
    public Bundle(sldDecoder engine, sldBundle bundle, Sound sound, Morphology morpho) {
		super();
		this.engine = engine;
		this.bundle = bundle;
		this.sound = sound;
		this.morpho = morpho;

        dictionaries = new HashMap<Integer, Dictionary>(); 
        directions = new HashMap<String, Dictionary>(); 

		// The sound and morphology bases are passed as null when those resources are absent.
		Dictionary first = new Dictionary(engine, sound != null ? sound.getSoundBase() : null, morpho != null ? morpho.getMorphoBase() : null); 
        dictionaries.put(first.getId(), first); 
        directions.put(first.getDirection().toString(), first); 

        Dictionary second = first.getPair(); 
        if (second != null) { 
            dictionaries.put(second.getId(), second); 
            directions.put(second.getDirection().toString(), second); 
        } 
	}

	public Dictionary getDefault() { 
		// The engine's own dictionary ID selects the main direction.
		return get(engine.getInfo().getDictID()); 
	}

    public Dictionary get(int id) { 
    	return dictionaries.get(id); 
    }

    public Dictionary get(sldDecoder engine) { 
        return dictionaries.get(engine.getInfo().getDictID()); 
    }
    
    public Dictionary get(Direction dir) { 
        // A null direction falls back to the main dictionary instead of looking up the map.
        return dir != null ? directions.get(dir.toString()) : getDefault(); 
    }

	public sldDecoder getEngine() {
		return engine;
	}

	public sldBundle getBundle() {
		return bundle;
	}

	public Sound getSound() {
		return sound;
	}

	public Morphology getMorpho() {
		return morpho;
	}
	
	public void close() { 
        if (sound != null) { 
        	  // Locking on the Sound instance keeps the cache clearing and core closing in step
        	  // with any other code synchronized on the same object.
        	  synchronized(sound) { 
            sound.clearSoundCache(); 
            // The main sound core and the pair's sound core are each closed. A failure is printed,
            // and shutdown moves on to the next resource.
            if (sound.getSoundBase().getSoundCore() != null) { 
                try { 
                    sound.getSoundBase().getSoundCore().close(); 
                } catch (sldExceptionResource e) { 
                    e.printStackTrace(); 
                } 
            } 
            if (sound.getSoundBase().getPair().getSoundCore() != null) { 
                try { 
                    sound.getSoundBase().getPair().getSoundCore().close(); 
                } catch (sldExceptionResource e) { 
                    e.printStackTrace(); 
                } 
            } 
        	  } 
        } 
        if (bundle != null) { 
            try { 
                bundle.close();
            } catch (sldExceptionResource e) { 
                e.printStackTrace(); 
            } 
        } 
        if (engine != null) { 
            try { 
                engine.close();
            } catch (sldExceptionResource e) { 
                e.printStackTrace(); 
            } 
        } 
        if (morpho != null) { 
            morpho.close(); 
        } 
    } 

    public boolean hasPair() { 
        return getDefault().hasPair(); 
    }
}
