package p1;

public final class v_2 {
    public static final v_2 P = new v_2();
    public boolean b() { throw new UnsupportedOperationException("TODO"); }
    public static UnsupportedOperationException a() { return new UnsupportedOperationException("This method is not supported by the current version of the framework."); }
}
