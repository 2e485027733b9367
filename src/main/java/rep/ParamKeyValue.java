package rep;

import java.io.Serializable;

public class ParamKeyValue implements Serializable {
    private Parameter parameter;
    private long value;
    private String string;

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

    public boolean equals(ParamKeyValue other){
        if (this.parameter == other.parameter &&
                this.value == other.value &&
                    this.string.equals(other.string) ) return true;
        return false;
    }

    public String getInfo(){
        return parameter + " value: " + value + " string: " + string;
    }
}
