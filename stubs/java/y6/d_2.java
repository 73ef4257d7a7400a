// Stand-in for the Kotlin standard library's pair (shrunk name kept).
package y6;

public final class d_2 {
    public final Object a;
    public final Object b;

    public d_2(Object first, Object second) {
        this.a = first;
        this.b = second;
    }
}
