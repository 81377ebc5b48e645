/*
 * Stand-in for the JSON factory of the Google API client: part of the Drive replacement, which
 * hands objects over in process, so nothing is parsed.
 */
package y2;

public class a_2 {
}
