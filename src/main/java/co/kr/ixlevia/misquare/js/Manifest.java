/*
 * Holds the package's C2D_MESSAGE permission name as one string constant.
 */
package co.kr.ixlevia.misquare.js;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="co.kr.ixlevia.misquare.js.permission.C2D_MESSAGE";
  }
}
