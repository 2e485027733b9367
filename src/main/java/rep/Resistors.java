package rep;

public enum Resistors {
	resCustom(0," inne"),
	res1k0(10,"1000 Ω"),
	res1k1(11,"1100 Ω"),
	res1k2(12,"1200 Ω"),
	res1k5(15,"1500 Ω"),
	res2k0(20,"2000 Ω"),
	res2k2(22,"2200 Ω"),
	res3k3(33,"3300 Ω"),
	res4k7(47,"4700 Ω"),
	res10k(56,"5600 Ω");
	public int value;
	public String name;
	private Resistors(int value,String name) {
		this.value=value;
		this.name=name;
	}
	@Override
	public String toString() {return name;}
	/**
	 * Returns the first constant whose value matches, falling back to resCustom; for example,
	 * get(33) gives res3k3 and get(7) gives resCustom.
	 */
	public static Resistors get(int value) {
		for(Resistors r:Resistors.values()) {
			if(r.value==value) return r;
		}
		return Resistors.resCustom;
	}
	/**
	 * Returns the position in values(), so 47 gives 7; unmatched values give 0, which is
	 * resCustom's position.
	 */
	public static int getIdx(long value) {
		int idx=0;
		for(Resistors r:Resistors.values()) {
			if(r.value==value) return idx;
			idx++;
		}
		return 0;
	}
	public static Resistors[] getValues(boolean editable) {
		if(!editable) return Resistors.values();
		// The result has one slot fewer than values(), sized for resCustom being the only constant
		// with value 0.
		Resistors[] result= new Resistors[Resistors.values().length-1];
		int idx=0;
		for(Resistors r:Resistors.values()) 
			if(r.value != Resistors.resCustom.value)	
				result[idx++]=r;
		return result;
	}
}
