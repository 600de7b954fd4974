package lv.eka.nutrilens.vision;

public final class R {
    private R() {}
}
