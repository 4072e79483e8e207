package a.u.r.a;

public final class R {
    private R() {}
}
