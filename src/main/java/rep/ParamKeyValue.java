/*
 * Pairs a Parameter with a copy of its value and string taken at construction. Equality and
 * hashing use all three, so equal snapshots match in sets and maps.
 */
package rep;

import java.io.Serializable;
import java.util.Objects;

public class ParamKeyValue implements Serializable {
    private static final long serialVersionUID = -5121513236245383582L; // as settings files already saved carry it
    private Parameter parameter;
    private long value;
    private String string;

    /**
     * Later changes to the parameter's value or string leave this object unchanged.
     */
    public ParamKeyValue(Parameter param) {
        this.parameter = param;
        this.value = param.value;
        this.string = param.string;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public long getValue() {
        return value;
    }
    public String getString() { return string; }

    @Override
    public boolean equals(Object o){
        if (!(o instanceof ParamKeyValue)) return false;
        ParamKeyValue other = (ParamKeyValue) o;
        // Compares the parameter by reference and calls equals on this object's string, so a null
        // string here throws NullPointerException.
        if (this.parameter == other.parameter &&
                this.value == other.value &&
                    this.string.equals(other.string) ) return true;
        return false;
    }

    @Override
    public int hashCode(){
        return Objects.hash(parameter, value, string);
    }

    public String getInfo(){
        return parameter + " value: " + value + " string: " + string;
    }
}
