package org.apache.spark.sql.udf

import org.apache.spark.sql.SparkSession
import java.time.format.DateTimeFormatter
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

object TemporalUDF {

  /**
    * get the temporalIndex
    * the time interval between partitioningStartTime and the time value, divided by partitioningRange
    *
    * @param partitioningType: the partitioning type of temporal index, e.g. hour、day...
    * @param partitioningRange: the time range of temporal index, e.g. 1(hour), 24(hour)
    * @param timeColumnName: the time value, anything after the first '.' is dropped
    * @param partitioningStartTime: the start time of partitioning
    *
    * */
  def getTemporalIndex(
    partitioningType: String,
    partitioningRange: Int,
    timeColumnName: String,
    partitioningStartTime: String): Long = {

    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    val startTimes = LocalDateTime.parse(partitioningStartTime, formatter)
    // Drops fractional seconds so the value fits the pattern.
    val curtimeString = timeColumnName.split('.')(0)
    val curTime = LocalDateTime.parse(curtimeString, formatter)

    // Only complete units count: hour with range 24 over 37h30m gives 37 / 24 = 1. Any other type
    // throws MatchError.
    val diff: Long = partitioningType.toLowerCase() match {
      case "year" =>
        ChronoUnit.YEARS.between(startTimes, curTime)
      case "month" =>
        ChronoUnit.MONTHS.between(startTimes, curTime)
      case "week" =>
        ChronoUnit.WEEKS.between(startTimes, curTime)
      case "day" =>
        ChronoUnit.DAYS.between(startTimes, curTime)
      case "hour" =>
        ChronoUnit.HOURS.between(startTimes, curTime)
      case "minute" =>
        ChronoUnit.MINUTES.between(startTimes, curTime)
      case "am/pm" =>
        ChronoUnit.HALF_DAYS.between(startTimes, curTime)
    }
    // Long division truncates toward zero, so times before the start share index 0 with the first
    // range (-5 / 24 = 0). A partitioningRange of 0 throws ArithmeticException.
    diff / partitioningRange
  }

  // register udf into spark as TimeIndex
  def register(spark: SparkSession): Unit = {

    spark.udf.register("TimeIndex", getTemporalIndex _)
  }
}
