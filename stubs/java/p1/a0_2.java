package p1;

import java.util.List;

public final class a0_2 {
    public Object b_2;
    public static a0_2 g() { throw new UnsupportedOperationException("TODO"); }
    public List<String> b() { throw new UnsupportedOperationException("TODO"); }
    public a0_2 h(String name) { throw new UnsupportedOperationException("TODO"); }
}
