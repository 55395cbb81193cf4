// Stand-in for Play services' Barcode: d is the decoded text.
package a.c.a.a.n.d;

public final class a_2 {
    public String d;
}
