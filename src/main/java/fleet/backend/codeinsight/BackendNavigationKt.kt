/*
 * Converts PSI elements, navigation requests and navigatables into protocol SymbolDefinition and
 * Location values for navigation results. The symbolDeclaration variants pair an icon and display
 * text with a location obtained from the sourceLocation overloads. Those overloads dispatch on
 * runtime type and fall back to Location.Unknown when no file address resolves. Several functions
 * assert read access, so callers must hold a read action. The file also maps type declaration
 * providers, read/write access kinds and usage filter rules to protocol forms, and runs an action
 * under a progress indicator tied to the current cancellation job.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector
import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider
import com.intellij.codeInsight.navigation.actions.TypeDeclarationProvider
import com.intellij.codeInsight.navigation.impl.LazyTargetWithPresentation
import com.intellij.navigation.NavigationRequest
import com.intellij.navigation.impl.RawNavigationRequest
import com.intellij.navigation.impl.SourceNavigationRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.runUnderIndicator
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.Segment
import com.intellij.pom.Navigatable
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionUtil
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.usages.rules.UsageFilteringRule

import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.codeinsight.Access
import fleet.backend.fs.fileAddress
import fleet.backend.ui.toProtocolIcon
import fleet.protocol.code.navigation.SymbolDefinition

/**
 * The display text comes from ElementDescriptionUtil for the given description location.
 */
fun PsiElement.symbolDeclaration(location: ElementDescriptionLocation): SymbolDefinition {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  val renderText = ElementDescriptionUtil.getElementDescription(this, location)
  return SymbolDefinition(
    sourceLocation = this.sourceLocation(),
    presentation = SymbolDefinition.Presentation(
      icon = getIcon(0).toProtocolIcon(),
      renderText = renderText
    ),
  )
}

fun PsiElement.symbolDeclaration(renderText: String): SymbolDefinition {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  return SymbolDefinition(
    sourceLocation = this.sourceLocation(),
    presentation = SymbolDefinition.Presentation(
      icon = getIcon(0).toProtocolIcon(),
      renderText = renderText
    ),
  )
}

/**
 * A requestor without a navigation request yields Location.Unknown. Icon and text come from the
 * target's presentation, not from any PSI element.
 */
fun LazyTargetWithPresentation.symbolDeclaration(): SymbolDefinition {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  return SymbolDefinition(
    sourceLocation = requestor.navigationRequest()?.sourceLocation() ?: Location.Unknown,
    presentation = SymbolDefinition.Presentation(
      icon = presentation.icon.toProtocolIcon(),
      renderText = presentation.presentableText
    )
  )
}

/**
 * Any request type other than these two throws IllegalStateException through error.
 */
fun NavigationRequest.sourceLocation(): Location {
  return when (this) {
    is SourceNavigationRequest -> sourceLocation()
    is RawNavigationRequest -> navigatable.sourceLocation()
    else -> error("unsupported request")
  }
}

fun SourceNavigationRequest.sourceLocation(): Location {
  val fileAddress = fileAddress(file) ?: return Location.Unknown
  return SourcePosition(fileAddress, offset.toLong())
}

/**
 * The cast selects the Navigatable overload, whose PsiElement branch then reaches
 * PsiElement.sourceLocation. Without the cast the call would resolve to this same, more specific
 * function and recurse.
 */
fun NavigatablePsiElement.sourceLocation() : Location {
  return (this as Navigatable).sourceLocation()
}

fun Navigatable.sourceLocation(): Location {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  return when(this) {
    is PsiElement -> (this as PsiElement).sourceLocation()
    is OpenFileDescriptor -> {
      val fileAddress = fileAddress(file) ?: return Location.Unknown
      // A negative descriptor offset is clamped to 0.
      SourcePosition(fileAddress, offset.coerceAtLeast(0).toLong())
    }
    else -> Location.Unknown
  }
}

fun PsiElement.sourceLocation() : Location {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  val nav = this.navigationElement

  // Files and directories map to a bare file address with no ranges.
  if(nav is PsiFileSystemItem) {
    val virtualFile = nav.virtualFile ?: return Location.Unknown
    val fileAddress = fileAddress(virtualFile) ?: return Location.Unknown
    return FileDescriptor.Address(fileAddress)
  }
  else
  {
    // originalFile maps a copied PSI file back to the file it came from, so the virtual file has
    // an address.
    val virtualFile = nav.containingFile?.originalFile?.virtualFile ?: return Location.Unknown
    val fileAddress = fileAddress(virtualFile) ?: return Location.Unknown
    val nameIdentifier = (nav as? PsiNameIdentifierOwner)?.nameIdentifier
    // The first range marks the name identifier when there is one, else an empty range at the text
    // offset. The full element range is passed separately.
    val range = nameIdentifier?.textRange ?: nav.textRangeAtOffset()
    return SourceLocation(fileAddress, range.toProtocol(), nav.textRange.toProtocol())
  }
}

private fun PsiElement.textRangeAtOffset(): TextRange {
  // textOffset can be negative. For example, -1 becomes TextRange(0, 0).
  val coerced = textOffset.coerceAtLeast(0)
  return TextRange(coerced, coerced)
}

/**
 * Returns the mapped result of the first provider that gives a non-null array; continue skips
 * providers returning null. Later providers are never consulted, and the result is an empty list
 * if none answer.
 */
internal fun collectTypeDeclarations(targetElement: PsiElement, editor: Editor, offset: Int): Collection<SymbolDefinition> {
  for (each in TypeDeclarationProvider.EP_NAME.extensionList) {
    return when (each) {
      is TypeDeclarationPlaceAwareProvider -> each.getSymbolTypeDeclarations(targetElement, editor, offset)
      else -> each.getSymbolTypeDeclarations(targetElement)
    }?.map {
      it.symbolDeclaration(UsageViewShortNameLocation.INSTANCE)
    } ?: continue
  }
  return emptyList()
}

/**
 * A null receiver or any other access value maps to null.
 */
internal fun ReadWriteAccessDetector.Access?.toProtocolAccess(): Access? = when (this) {
  ReadWriteAccessDetector.Access.Read -> Access.Read
  ReadWriteAccessDetector.Access.Write -> Access.Write
  ReadWriteAccessDetector.Access.ReadWrite -> Access.ReadWrite
  else -> null
}

/**
 * Keys are the rules' list positions. Checks run in order, so an id containing both "ReadAccess"
 * and "WriteAccess" becomes "Read Access".
 */
internal fun List<UsageFilteringRule>.toProtocolRules() : Map<Int, String> = withIndex().associate { (index, rule) ->
  index to with(rule.ruleId) {
    when {
      contains("ReadAccess") -> "Read Access"
      contains("WriteAccess") -> "Write Access"
      contains("GeneratedCode") -> "Generated Code"
      contains("Import") -> "Import"
      // generalize case
      else -> takeLast(15)
    }
  }
}

/**
 * Throws IllegalArgumentException when no current job exists. Otherwise it runs the action with a
 * progress indicator bound to that job.
 */
fun <T> currentJob2Indicator(action: () -> T): T {
  val currentJob = Cancellation.currentJob()
    ?: throw IllegalArgumentException("This method is expected to be used inside Cancellation#withJob section")
  return runUnderIndicator(currentJob, null, action)
}
