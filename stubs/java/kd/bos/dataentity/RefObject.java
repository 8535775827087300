// Stand-in for the host platform: a holder through which a method hands back a value.
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}
