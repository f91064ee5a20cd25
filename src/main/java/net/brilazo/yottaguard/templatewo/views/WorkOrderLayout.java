/*
 * Builds the on-screen form for one work order and acts as the save target for every question view
 * in it. setWorkOrder, which needs setOnEditListener called first, walks the categories in order.
 * For each it adds a category header, then one view per question the user may see. It picks the
 * view by question type and sets the question's editable flag from its permissions, the work order
 * status and the user's rights. Question views report changes through saveWorkOrder, which
 * persists the whole work order. Location-type views are also kept in mapViews so the host can
 * forward onResume, onDestroy and onLowMemory to them.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.listeners.SaveWorkOrderListener;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestionPermissions;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WorkOrderLayout extends LinearLayout implements SaveWorkOrderListener {

	private WorkOrder workOrder;

	private LayoutInflater inflater;

	private Context mContext;
	
	private UserProfile profile;
	
	private WOController controller;
	
	private int serviceInUse;
	
	/**
	 * Created on the first location question, so it stays null for forms without one; the
	 * lifecycle methods check for that.
	 */
	private ArrayList<WoBaseQuestionView> mapViews;

	private EditWorkOrderListener onEditListener;
	
	public WorkOrderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WorkOrderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WorkOrderLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// In the layout editor preview the controller and profile are not created, so the role
		// checks below all answer false.
		if(!isInEditMode()){
			mContext = context;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			controller = new WOController(mContext);
			ProfileController profileController = new ProfileController(mContext);
			profile = profileController.getProfile();
		}
		// Read once here; it selects which rights block of the profile the role checks read.
		serviceInUse = PrefManager.getInt(mContext, "SERVICE_IN_USE", 2);
	}

	public void setOnEditListener(EditWorkOrderListener editListener) {
		this.onEditListener = editListener;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		// Calling setWorkOrder before setOnEditListener throws here and builds nothing.
		if (onEditListener == null)
			throw new IllegalStateException("editInspectionListener cannot be null, Set InspectionAddMediaListener");
		this.workOrder = workOrder;
		// Views are appended after whatever the layout already holds, since nothing here removes
		// earlier children.
		setWorkOrderContent();
	}

	private void setWorkOrderContent(){
		for(TemplateQuestionCategory category : workOrder.questionCategories){
			WoQuestionCategoryView qcategoryView = new WoQuestionCategoryView(mContext, category);
			addView(qcategoryView);
			for(TemplateQuestion question: category.questions){
				WoBaseQuestionView qView = null;
				// Hidden questions get no view and keep whatever isEditable value they already
				// had.
				if(isQuestionDisplayable(question.questionPermissions)){
					if(isQuestionEditable(question.questionPermissions)){
						question.isEditable = true;
					}else{
						question.isEditable = false;
					}
					// A type id with no matching branch leaves qView null, so that question is
					// skipped without a view.
					if(question.questionTypeId==QuestionTypes.TEXT.getQuestionTypeId()){
						qView = new WoTextQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()){
						qView = new WoRadioBoxQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.CHECK_BOXES.getQuestionTypeId()){
						qView = new WoCheckBoxQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.SPINNER.getQuestionTypeId()){
						qView = new WoSpinnerQuestion(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.SCALE.getQuestionTypeId()){
						qView = new WoScaleQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.DATE.getQuestionTypeId()){
						qView = new WoDateQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.TIME.getQuestionTypeId()){
						qView = new WoTimeQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()){
						qView = new WOTemperatureQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()){
						qView = new WoParagraphQuestionView(mContext, question);
					}else if(question.questionTypeId==QuestionTypes.MULTI_TEXT.getQuestionTypeId()){
						qView = new WoMultiTextView(mContext, question);
					}else if(question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()){
						qView = new WoTableView(mContext, question);
					}else if(question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()){
						qView = new WoSignatureQuestionView(mContext, question);
					}else if(question.questionTypeId == QuestionTypes.IMAGE.getQuestionTypeId()){
						qView = new WoImageQuestionView(mContext, question);
					}else if(question.questionTypeId == QuestionTypes.MBOOK.getQuestionTypeId()){
		                qView = new WoMBookView(mContext, question);
		            }else if(question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId()){
		            	qView = new WoRatingQuestionView(mContext, question);
		            }else if(question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()){
		            	qView = new AttachmentsQuestionView(mContext, question);
		            }else if(question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()){
		            	qView = new LocationQuestionView(mContext, question);
		            	if(mapViews == null){
		            		mapViews = new ArrayList<WoBaseQuestionView>();
		            	}
	            		mapViews.add(qView);
		            }else if(question.questionTypeId == QuestionTypes.MULTI_LOCATION.getQuestionTypeId()){
		            	qView = new MultiLocationQuestionView(mContext, question);
		            	if(mapViews == null){
		            		mapViews = new ArrayList<WoBaseQuestionView>();
		            	}
	            		mapViews.add(qView);
		            }
					if(qView!=null){
						// With this layout registered, a question view's saveWorkOrder call lands
						// in saveWorkOrder below.
						qView.setSaveWorkOrderListener(this);
						addView(qView);
					}
				}
			}
		}
	}

	@Override
	public void saveWorkOrder() {
		YottaApplication application = (YottaApplication) mContext.getApplicationContext();
		// Nothing is saved while the application object has no current work order.
		if (application.getCurrentWO() == null) {
			return;
		}
		// The whole work order is saved, not only the changed question, because every question
		// view edits a question held inside this object.
		controller.saveWorkOrder(workOrder);
	}
	
	
	private boolean isQuestionEditable(TemplateQuestionPermissions permission){
		 // Null permissions make a question read-only, and in isQuestionDisplayable also hidden.
		 if(permission != null){
			 //NOT SUBMITTED
			if( (workOrder.state == WorkOrderState.NEW 
					|| workOrder.state ==WorkOrderState.RETURNED) 
			&& permission.submitEdit && isUserSubmitter()){
				return true;
			}else {
				return checkIfQuestionHasEditPermission(permission);
			}
		 }
		return false;
	}
	
	private boolean isQuestionDisplayable(TemplateQuestionPermissions permission){
		 if(permission != null){
			//NOT SUBMITTED
			if( (workOrder.state == WorkOrderState.NEW 
					|| workOrder.state ==WorkOrderState.RETURNED) 
			&& permission.submitDisplay){
				return true;
			}else {
				return checkIfQuestionHasDisplayPermission(permission);
			}
		 }
		return false;
	}
	
	private  boolean checkIfQuestionHasEditPermission(TemplateQuestionPermissions permission){
		 // Example: with statusId INPROGRESS, myWorkOrdersEdit true, assigned rights and
		 // assignedTo equal to the user's id, the question is editable. If it is assigned to
		 // someone else, the closing branch fails as well and the question is read-only.
		 // isUserTechnician runs before profile.userId is read, so a null profile stops the check
		 // first.
		 if((workOrder.statusId == WorkOrderState.OPEN.getIndex() 
				   || workOrder.statusId == WorkOrderState.PENDING.getIndex())  
		   && permission.approveEdit 
		   && isUserApprover()){
			 return true;
		 }else if(workOrder.statusId == WorkOrderState.INPROGRESS.getIndex()  
				  && permission.myWorkOrdersEdit 
				  && isUserTechnician() 
				  && workOrder.assignedTo == profile.userId){
			 return true;
		 }else if ((workOrder.statusId == WorkOrderState.COMPLETED.getIndex()  
				  ||  workOrder.statusId == WorkOrderState.REVIEWAL.getIndex()) 
				  && permission.closingEdit 
				  && isUserReviewer()
				  && workOrder.nextStepId > 0)  {
			 // Reached only for a reviewer with closingEdit while the work order is COMPLETED or
			 // REVIEWAL and has a positive nextStepId.
			 return true;
		 }else {
			 return false;
		 }
		
	}
	
	private boolean checkIfQuestionHasDisplayPermission(TemplateQuestionPermissions permission){
		 // Each status maps to its own display flag. A CLOSED statusId shows every question with
		 // non-null permissions whatever its flags. A RETURNED statusId shows it with either
		 // submitDisplay or approveDisplay.
		 if((workOrder.statusId == WorkOrderState.OPEN.getIndex() 
				   || workOrder.statusId == WorkOrderState.PENDING.getIndex())  
				   && permission.approveDisplay){
			 return true;
		 }else if((workOrder.statusId == WorkOrderState.CANCELLED.getIndex() 
				 || workOrder.statusId == WorkOrderState.REJECTED.getIndex())
				 && permission.submitDisplay){
			 return true;
		 }else if (( workOrder.statusId == WorkOrderState.INPROGRESS.getIndex() || workOrder.statusId == WorkOrderState.APPROVED.getIndex())  && permission.myWorkOrdersDisplay){
			 return true;
		 }else if ( (workOrder.statusId == WorkOrderState.COMPLETED.getIndex()  
				  ||  workOrder.statusId == WorkOrderState.REVIEWAL.getIndex())
				  && permission.closingDisplay)  {
			 return true;
		 }else if( workOrder.statusId == WorkOrderState.RETURNED.getIndex() && (permission.submitDisplay || permission.approveDisplay)){
			 return true;
		 }else if( workOrder.statusId == WorkOrderState.CLOSED.getIndex()){
			 return true;
		 }else {
			 return false;
		 }
		
	}

	public void onResume(){
		// Only the views collected in mapViews by setWorkOrderContent get these calls, and both
		// location view types are forwarded alike.
		if(mapViews!=null){
			for(WoBaseQuestionView view : mapViews){
				if(view instanceof LocationQuestionView && view!=null){
					((LocationQuestionView)view).onResume();
				}
				if(view instanceof MultiLocationQuestionView && view!=null){
					((MultiLocationQuestionView)view).onResume();
				}
			}
		}
	}

	public void onDestroy(){
        if(mapViews!=null){
        	for(WoBaseQuestionView view : mapViews){
				if(view instanceof LocationQuestionView && view!=null){
					((LocationQuestionView)view).onDestroy();
				}
				if(view instanceof MultiLocationQuestionView && view!=null){
					((MultiLocationQuestionView)view).onDestroy();
				}
			}
        }
	}

	public void onLowMemory(){
        if(mapViews!=null){
        	for(WoBaseQuestionView view : mapViews){
				if(view instanceof LocationQuestionView && view!=null){
					((LocationQuestionView)view).onLowMemory();
				}
				if(view instanceof MultiLocationQuestionView && view!=null){
					((MultiLocationQuestionView)view).onLowMemory();
				}
			}
        }
	}
	
	private boolean isUserSubmitter(){
		// Only the template work order and projects services are mapped. With any other
		// serviceInUse, or with no profile, every role check answers false. A right counts only
		// when its flag equals 1.
		boolean isOk = false;
		if (profile != null) {
			if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()){
				isOk = profile.templateWORights.submit==1;
			}else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()){
				isOk = profile.pwoRights.submit==1;
			}
		}
		return isOk;
	}
	
	private boolean isUserApprover(){
		boolean isOk = false;
		if (profile != null) {
			if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()){
				isOk = profile.templateWORights.approve==1;
			}else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()){
				isOk = profile.pwoRights.approve==1;
			}
		}
		return isOk;
	}
	
	private boolean isUserTechnician(){
		boolean isOk = false;
		if (profile != null) {
			if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()){
				isOk = profile.templateWORights.assigned==1;
			}else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()){
				isOk = profile.pwoRights.assigned==1;
			}
		}
		return isOk;
	}
	
	private boolean isUserReviewer(){
		boolean isOk = false;
		if (profile != null) {
			if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()){
				isOk = profile.templateWORights.review==1;
			}else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()){
				isOk = profile.pwoRights.review==1;
			}
		}
		return isOk;
	}

	public interface EditWorkOrderListener {
		public void onEditWorkOrderListener();
	}
	
}
