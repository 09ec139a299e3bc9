/*
 * Abstract task: subclasses work with a MeePoClient in doDask and finish in completeTask,
 * runInNewThread is a plain flag, and the state and persistence hooks default to -1 and no-ops.
 */
package com.mirorio.sdk;

abstract public class MeePoTask
{
	abstract public void doDask(final MeePoClient myclient);
	abstract public void completeTask();
	boolean runInNewThread;
	public boolean runInNewThread()
	{
		return runInNewThread;
	}
	public void setRunInNewThread(boolean _runInNewThread)
	{
		runInNewThread = _runInNewThread;
	}
	//返回代表任务状态的常量
	public int getTaskState(){return -1;}
	//持久化任务状态
	public void saveTask(){};
	public void loadTask(){};
}
