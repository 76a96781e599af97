package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.symbol.KSFunctionDeclaration

internal fun KSFunctionDeclaration.buildArgsLambda(): String {
  val envVar = KNapiEnvironment.NAPI_ENV_VAR_NAME
  // With no parameters, the lambda always returns an empty array.
  if (parameters.isEmpty()) {
    return "{ $envVar -> emptyArray() }"
  }
  val genericBackoff = typeParameters.isNotEmpty()
  val exprs = parameters.map { p ->
    val name = p.name!!.asString()
    val ktType = p.type.asKtType()
    when {
      // A prebuilt converter wins even for generic functions; the direct expression is only tried
      // for non-generic ones and falls back to the converter expression.
      KNapiConverterRepository.hasPrebuiltParamConverter(ktType) ->
        "${KNapiConverterRepository.paramConverterExpr(ktType)}.invoke($envVar, $name)!!"
      genericBackoff ->
        // Generische Funktion: Konverter zur Laufzeit über typeOf auflösen
        "createKT2JSConverter(typeOf<$ktType>()).invoke($envVar, $name)!!"
      else ->
        KNapiConverterRepository.kt2jsParamDirectExpr(name, p.type, envVar)
          ?: "${KNapiConverterRepository.paramConverterExpr(ktType)}.invoke($envVar, $name)!!"
    }
  }
  return "{ $envVar -> arrayOf(${exprs.joinToString(", ")}) }"
}
