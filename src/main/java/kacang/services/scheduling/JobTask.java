package kacang.services.scheduling;

import java.io.Serializable;

/**
 * Define a JobTask that can be scheduled for execution by the SchedulingService.
 *
 */
 
public abstract class JobTask implements Serializable {
	
	private String name;
	private String group ="DEFAULT";
	private String description = "";
	private boolean isStateful = false;
	private boolean volatility = false;  // Whether this JobTask is volatile, i.e. not kept when the scheduling service goes off.
	private boolean durability = false;  // Whether this JobTask is kept when no trigger is associated with it.
	private boolean recover = false;     // Whether this JobTask is restarted from the beginning after a crash in the middle of it.
	private JobTaskData jobTaskData;
	
	protected JobTask() {
	}
	
	/**
	 * Stores the name without the non-blank check that setName applies, so a null or blank name
	 * can get in here.
	 */
	public JobTask(String name) {
		this.name = name;
	}
	
	public abstract void execute(JobTaskExecutionContext context) throws SchedulingException;
	
	public void setName(String name) {
		if(name==null || name.trim().length()==0)
			throw new IllegalArgumentException("Job name cannot be empty.");
	
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setGroup(String group) {
		if(group==null || group.trim().length()==0)
			throw new IllegalArgumentException("Job group cannot be empty.");
	
		this.group = group;
	}

	public String getGroup() {
		return group;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

  	/**
  	 * Protected, so only subclasses can mark themselves stateful.
  	 */
  	protected void makeStateful(boolean isStateful) {
  		this.isStateful = isStateful;
	}

	protected boolean isStateful() {
  		return isStateful;
	}

  	public void makeVolatile(boolean volatility) {
  		this.volatility = volatility;
	}

	public boolean isVolatile() {
  		return volatility;
	}

	public void makeDurable(boolean durability) {
  		this.durability = durability;
	}

	public boolean isDurable() {
  		return durability;
	}

	public void shouldRecover(boolean shouldRecover) {
  		recover = shouldRecover;
	}

	public boolean requestsRecovery() {
  		return recover;
	}
    
  	
   /**
    * Set the JobTaskData in the JobTask which can be access during the execution of the JobTask
    * @param jobTaskData the data for this JobTask
	*/ 
	public void setJobTaskData(JobTaskData jobTaskData) {
		this.jobTaskData = jobTaskData;
	}

   /**
	 * @return the JobTaskData of this JobTask, created empty if none was set
	 */ 
	public JobTaskData getJobTaskData() {
		// Created on first access and then kept, so callers never receive null, and changes to the
		// returned object stay with this task.
		if(jobTaskData==null)
			jobTaskData = new JobTaskData();
			
		return jobTaskData;
	}
	
	/**
	 * Group, a dot, then name, e.g. "DEFAULT.report". A task built with the protected constructor
	 * and no name gives "DEFAULT.null".
	 */
	public String getFullName(){
		return group + "." + name;
	}
}
