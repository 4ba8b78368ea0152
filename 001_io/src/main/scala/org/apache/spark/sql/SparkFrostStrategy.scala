/*
 * Declares a class in the Spark SQL package with no members.
 */
package org.apache.spark.sql

class SparkFrostStrategy {

}
