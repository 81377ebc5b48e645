/*
 * Stand-in for the HTTP transport of the Google API client: part of the Drive replacement, which
 * answers in process (c3.DriveStore), so the transport carries nothing.
 */
package v2;

public class e_2 {
}
