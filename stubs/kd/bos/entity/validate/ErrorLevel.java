/* Stand-in for the platform: severity of an operation error. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Info
}
