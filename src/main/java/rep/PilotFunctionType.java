/*
 * Enumerates pilot function types, each holding a fixed display label that toString returns in
 * place of the constant name.
 */
package rep;

import java.util.Arrays;
import java.util.Vector;

public enum PilotFunctionType {
    NO_FUNCTION ("Brak funkcji"),
    PANIC ("Napad"), 					  
    TURN_ON_OUT1 ("Ster Wy1"),
    TURN_ON_OUT2 ("Ster Wy2"),
    ALLWAYS_ARM ("Zawsze Uzbrajaj"),	  
    ALLWAYS_DISARM ("Zawsze rozbrajaj"),  
    CHANGE_ARM_STATE ("Zmiana uzb/rozb"),
    UNKNOWN ("NIEZNANY");						  

    private String name;

    PilotFunctionType(String name){
        this.name = name;
    }

    public String toString(){
        return name;
    }

    /**
     * Returns a new Vector of every constant in declaration order, so callers may change it
     * without affecting other calls.
     */
    public static Vector<PilotFunctionType> outputTypeValues() {
        Vector<PilotFunctionType> vec = new Vector<PilotFunctionType>();
        vec.addAll(Arrays.asList(PilotFunctionType.values()));
        return vec;
    }
}
