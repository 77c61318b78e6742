/*
 * Declares an empty model class with no fields or methods.
 */
package android.liqu.market.model;

public class Config {
}
