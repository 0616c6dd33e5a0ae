// Stellvertreter: steht für die Schnittstelle des Alarmpools im Alarmserver (nicht in diesem Repository).
package server;

public interface IAlarmPool {
  void addAlarmData(AlarmData alarmData);
}
